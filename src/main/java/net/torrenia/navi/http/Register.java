/*
 * Runs as a thread that posts the device location and app version to the registration endpoint. It
 * stores the server's reply text in the default shared preferences under "NEWS". run builds the
 * form, executes the POST, reads the body via getHttpResponse and passes it to saveHttpResponse.
 * Network failures are swallowed, and nothing is saved then. Start it with start() so the blocking
 * request stays off the caller's thread.
 */
package net.torrenia.navi.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Register extends Thread {

	
	private static final Logger logger = LoggerFactory.getLogger(Register.class);
	
	private Location loc;
	private Context con;
	
	
	public Register(Location l, Context c) {
		this.loc = l;
		this.con = c;
	}

	@Override
	public void run() {
		
		logger.debug("LOCATION registration at server");
		HttpClient httpclient 	= new DefaultHttpClient();
	    HttpPost httppost 		= new HttpPost("http://trailmap.example/mobileRegistration");
		
		try {
			
			
			// Stays "?" when the package lookup fails, so appName becomes "trailmap.example-?".
			String version = "?";
			try {
				String packageName = con.getPackageName();
				version = con.getPackageManager().getPackageInfo(packageName,
						0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				// no package
			}
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	        nameValuePairs.add(new BasicNameValuePair("lat", String.valueOf(loc.getLatitude())));
	        nameValuePairs.add(new BasicNameValuePair("lon",  String.valueOf(loc.getLongitude())));
	        nameValuePairs.add(new BasicNameValuePair("appName", "trailmap.example-"+ version));
	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	    
	        HttpResponse response = httpclient.execute(httppost);
	        
	        String http = getHttpResponse(response);
	        
	        saveHttpResponse(http);
	        
	        logger.debug("LOCATION registration at server successfull");
        
		} catch (ClientProtocolException e) {}catch (IOException e) {}
		finally {
			// Runs on success and failure alike, releasing the client's connections.
			httpclient.getConnectionManager().shutdown();
		}
	
	}

	private String getHttpResponse(HttpResponse resp) throws IOException {
		
		StringBuilder sb = new StringBuilder();
		
		InputStream in = resp.getEntity().getContent();

		InputStreamReader is = new InputStreamReader(in);
		BufferedReader br=new BufferedReader(is);
		// readLine drops line terminators, so lines are joined with no separator: a body of "a\nb"
		// is stored as "ab".
		String read = br.readLine();

		while(read != null) {
		    sb.append(read);
		    read =br.readLine();
		}
		
		
		
		String result = sb.toString();
		
		// Surrounding whitespace is trimmed, and an empty or all-whitespace body yields null.
		return (result != null && result.trim().length() > 0 ) ? result.trim() : null;
		
	}
	
	private void saveHttpResponse(String http){
		logger.debug("NEWS retrieved: " + http);
		
		// store the answer in the prefs
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		SharedPreferences.Editor editor = pref.edit();
		// A null value here removes the NEWS key, as SharedPreferences.Editor.putString treats
		// null like remove.
		editor.putString("NEWS", http);
		// commit blocks until the write completes, which here happens on this worker thread.
		editor.commit();
		
	}
	
	
}
