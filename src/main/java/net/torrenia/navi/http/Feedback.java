/*
 * Sends a user comment and an app type to the feedback endpoint as a URL-encoded form POST. It
 * reports whether the server answered with status 200. The call blocks on the network, so on
 * Android it must run off the main thread.
 */
package net.torrenia.navi.http;

import java.io.IOException;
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

public class Feedback {

	private static final Logger logger = LoggerFactory.getLogger(Feedback.class);
	
	public static boolean postFeedbackToServer(String comment, String packageName ) throws ClientProtocolException, IOException{
		
		HttpClient httpclient 	= new DefaultHttpClient();
        HttpPost httppost 		= new HttpPost("http://trailmap.example/mobileFeedback");
        
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("comment", comment));
        nameValuePairs.add(new BasicNameValuePair("appType",  packageName));
        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
     
        HttpResponse response = httpclient.execute(httppost);
        // Only exactly 200 counts as success. Any other status, including other 2xx codes, returns
        // false. Transport errors propagate to the caller as exceptions.
        int statuscode = response.getStatusLine().getStatusCode();
        // The connection manager is shut down right after reading the status, and the response
        // body is never read.
        httpclient.getConnectionManager().shutdown();
        logger.debug(" FEEDBACK UPLOAD, http status: " + statuscode );
 
        return (statuscode == 200);
        
	}
	
}
