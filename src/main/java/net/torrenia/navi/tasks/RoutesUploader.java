/*
 * Uploads the recorded tracks of the last given days. doInBackground reads them from RecorderDAO
 * as lists of points and turns them into a JSON object holding a "routes" array of point arrays,
 * each point with lat and lon. Only when at least one recording exists does it post that object
 * with the mail address through RouteUpload.postRoutesToServer. The flags routesFound and error
 * carry the outcome to onPostExecute, which picks one of three toasts and reopens GeneralOptions
 * only on success.
 */
package net.torrenia.navi.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.pelbetor.navi.R;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import net.torrenia.navi.http.RouteUpload;
import net.torrenia.navi.options.GeneralOptions;
import net.torrenia.navi.storage.RecorderDAO;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoutesUploader extends AsyncTask<String, Integer, String> {
	
	private static final Logger logger = LoggerFactory.getLogger(RoutesUploader.class);
	
	private Context context;

	private int days;
	private boolean routesFound = true;
	private boolean error=false;
	private String mailAddress;
	
	
	public RoutesUploader(Context c, int previousDays, String mail) {
		this.context=c;
		this.days=previousDays;
		this.mailAddress=mail;
	}

	@Override
	protected String doInBackground(String... params) {
		
		logger.debug("ROUTE UPLOAD for for last "+ this.days +" days");
		RecorderDAO db = new RecorderDAO(this.context);
		JSONObject root = new JSONObject();
		List<List<GeoPoint>> routes = db.getRecordings(this.days);
		JSONArray routesJ = new JSONArray();
		try {
			Iterator<List<GeoPoint>> it = routes.iterator();
			// With no recordings, the upload below is skipped and error stays false, so the
			// no-data message is shown.
			if (routes.size()==0) {
				this.routesFound=false;
			}
			 while (it.hasNext()) {
				 List<GeoPoint> points = it.next();

				 Iterator<GeoPoint> waypoints = points.iterator();
				 JSONArray pointsJ = new JSONArray();
				 while (waypoints.hasNext()) {
					 GeoPoint p = waypoints.next();
					 JSONObject point= new JSONObject();
					 //get the latitude and longitude as double values 
					 point.put("lat",(p.getLatitudeE6()/1E6)); 
					 point.put("lon",(p.getLongitudeE6()/1E6));
					 pointsJ.put(point);
				 }
				 routesJ.put(pointsJ);
			 }
			 root.put("routes",routesJ);
		} catch (JSONException e) {
			e.printStackTrace();
			error  = true;
		} finally {
			logger.debug(" ROUTE: " + root.toString());
			// The recorder store is closed here whether or not building the JSON failed.
			db.close();
		}
		
		try {
			if(this.routesFound) {
				boolean httpresult = RouteUpload.postRoutesToServer(this.mailAddress, root.toString());
				// A false server result counts as a failure, just like the exceptions below.
				if (!httpresult) {
					error=true;
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			error=true;
		} catch (IOException e) {
			e.printStackTrace();
			error=true;
		}
		return null;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Runs on the UI thread before the background work starts.
		Toast.makeText(this.context, this.context.getResources().getString(R.string.sendRecordingPrepare), Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onPostExecute(String result) {
		// Checked first, so the no-data message wins over the failure message.
		if (!this.routesFound) {
			Toast.makeText(this.context, this.context.getResources().getString(R.string.sendRecordingNoData,this.days), Toast.LENGTH_LONG).show();
		} else if (error) {
			Toast.makeText(this.context, this.context.getResources().getString(R.string.sendRecordingFailed), Toast.LENGTH_LONG).show();
		} else {
			//close the option menu
			Intent intentToStartOptionMenu = new Intent(this.context, GeneralOptions.class);
			this.context.startActivity(intentToStartOptionMenu);
			Toast.makeText(this.context, this.context.getResources().getString(R.string.sendRecordingSuccess), Toast.LENGTH_SHORT).show();
		}
	}	
}
