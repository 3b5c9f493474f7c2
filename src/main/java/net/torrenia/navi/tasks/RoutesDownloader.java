/*
 * Downloads one route or marker by numeric code, stores it and opens the map at its position. The
 * code is appended to the configured route_download_url, the response body is buffered in memory
 * and parsed as JSON. The object is saved through MarkerDAO when its TYPE is MARKER, and through
 * RoutesDAO otherwise. doInBackground returns null on success or an error text, and onPostExecute
 * uses that to choose between a failure toast and starting ShowMap; routeCenter carries the saved
 * position between the two.
 */
package net.torrenia.navi.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.torrenia.navi.ShowMap;
import net.torrenia.navi.beans.Coordinate;
import net.torrenia.navi.storage.MarkerDAO;
import net.torrenia.navi.storage.RoutesDAO;
import net.torrenia.navi.util.Configuration;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoutesDownloader extends AsyncTask<String, Integer, String> {
	
	private static final Logger logger = LoggerFactory.getLogger(RoutesDownloader.class);
	
	private ProgressDialog downloadProgressDialog;	
	
	private Context context;
	private JSONObject routeJSON;
	
	/**
	 * Set only by a successful save in doInBackground; onPostExecute reads it only when the result
	 * is null.
	 */
	Coordinate routeCenter = null;
	Configuration config=  null;
	private int code;

	public RoutesDownloader(final Context c, ProgressDialog d, int id) {
		this.context=c;
		config = Configuration.getInstance();
		this.downloadProgressDialog = d;
		this.code = id;
	}

	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The dialog passed to the constructor is replaced here by a new one that cannot be
		// cancelled.
		this.downloadProgressDialog = new ProgressDialog(this.context);
        this.downloadProgressDialog.setCancelable(false);
        String downloadMessage="Getting data ...";
        this.downloadProgressDialog.setMessage(downloadMessage);
        this.downloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.downloadProgressDialog.setProgress(0);
        this.downloadProgressDialog.setMax(100);
        this.downloadProgressDialog.show();
        
	}

	
	/**
	 * Runs on the UI thread for each publishProgress call and shows the percentage reached so far.
	 */
	protected void onProgressUpdate(Integer... progress) {
         super.onProgressUpdate(progress);
         downloadProgressDialog.setIndeterminate(false);
         downloadProgressDialog.setMax(100);
         downloadProgressDialog.setProgress(progress[0]);
     }
	

	@Override
	protected void onPostExecute(String result) {
        this.downloadProgressDialog.dismiss();
        if (result != null) {
        	Toast.makeText(context,"Download failed. Check your code and internet connection.", Toast.LENGTH_LONG).show();
        } else {
        	Toast.makeText(context,"Route is saved on device", Toast.LENGTH_SHORT).show();
        	//show the map
        	Intent intentToStartMap = new Intent(this.context, ShowMap.class);
        	intentToStartMap.putExtra("online", true);
        	// The map is centered on the coordinate returned by the save, a bounding-box center
        	// for routes.
        	intentToStartMap.putExtra("lat", this.routeCenter.getLatitude());
        	intentToStartMap.putExtra("lon", this.routeCenter.getLongitude());
 			this.context.startActivity(intentToStartMap);
    }
	}
	
	
	@Override
	protected String doInBackground(String... params) {
	    InputStream input = null;
	    ByteArrayOutputStream output = null;
	    HttpURLConnection connection = null;
	    String jsonError = null;
	    routeJSON =null;
	    try {
	    	
	        // For a code of 42, the text 42 is appended directly to the configured URL with no
	        // separator.
	        URL url = new URL(config.getSettings().getProperty("route_download_url")+this.code);
	        connection = (HttpURLConnection) url.openConnection();
	        connection.connect();

	         // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
	        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
	             return "Server returned HTTP " + connection.getResponseCode()
	                     + " " + connection.getResponseMessage();
	        }

	         // this will be useful to display download percentage
	         // might be -1: server did not report the length
	        int fileLength = connection.getContentLength();

	         // download the file
	        input = connection.getInputStream();
	        output = new ByteArrayOutputStream();

	        // Reads in 4096-byte chunks until read returns -1 at the end of the stream.
	        byte data[] = new byte[4096];
	        long total = 0;
	        int count;
	        while ((count = input.read(data)) != -1) {
	             // allow canceling with back button
	            if (isCancelled()) {
	         	 // AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, so
	         	 // this null result does not start the map.
	         	 return null;
	         }
	            total += count;
	             // publishing the progress....
	            if (fileLength > 0) { // only if total length is known
	                // Multiplying the long total before dividing keeps the percentage exact: 2048
	                // of 8192 bytes gives 25. When the length is unknown (-1), nothing is
	                // published.
	                publishProgress((int) (total * 100 / fileLength));
	         }
	            output.write(data, 0, count);
	        }
	         
	    } catch (Exception e) {
	             // Any failure, such as a malformed URL or a network error, becomes the error text
	             // passed to onPostExecute.
	             return e.toString();
	    } finally {
	    	// parse whatever was downloaded; a JSON error is returned after the stream and the
	    	// connection are closed, unless an error is returned already
	    	try {
	    		if (output != null) {
	    			output.close();
	    			try {
	    				String strJ = new String(output.toByteArray());
	    				logger.debug("ROUTE_JSON: "+ strJ);
	    				routeJSON = new JSONObject(strJ);
	    			} catch (JSONException e) {
	    				e.printStackTrace();
	    				jsonError = e.toString();
	    			}
	    		}
	    		if (input != null) {
	    			input.close();
	    		}
	    	} catch (IOException e) {
	    	}
	    	if (connection != null) connection.disconnect();
	    }
	    // Reached only after the whole body was read; a parse failure is reported instead of
	    // saving.
	    if (jsonError != null) {
	    	return jsonError;
	    }
	    // Both stores are opened because the type is decided only below; both are closed in
	    // finally whatever the outcome.
	    RoutesDAO routesDb = new RoutesDAO(context);
	    routesDb.open();
	    MarkerDAO markerDb = new MarkerDAO(context);
	    markerDb.open();
		try {
			if (isMarker(routeJSON)) {
				routeCenter = markerDb.saveMarker(routeJSON);  
			} else {
				routeCenter = routesDb.saveRoute(routeJSON);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return e.toString();
		} finally {
			routesDb.close();
			markerDb.close();
		}
	    return null;
	}
	
	
	/**
	 * A missing TYPE counts as not a marker, so such objects are saved as routes; the match
	 * ignores case, so "marker" also qualifies.
	 */
	private boolean isMarker(JSONObject json)
	{
		boolean result = false;
		try {
			String type = json.getString("TYPE"); 
			if (type.equalsIgnoreCase("MARKER"))
				result = true;
		} catch (JSONException e) {
			// nothing and result is false
		}
		return result;
	} 
	
}
