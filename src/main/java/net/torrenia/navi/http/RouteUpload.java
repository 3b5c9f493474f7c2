/*
 * Posts a JSON string of routes and an email address to the upload endpoint over HTTPS as a
 * URL-encoded form. It returns true only when the server answers 200. The request blocks, and any
 * transport failure is thrown to the caller rather than reported as false.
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

public class RouteUpload {

	
	private static final Logger logger = LoggerFactory.getLogger(RouteUpload.class);
	
	public static boolean postRoutesToServer(String emailAddress, String jsonString ) throws ClientProtocolException, IOException{
		
		HttpClient httpclient 	= new DefaultHttpClient();
        HttpPost httppost 		= new HttpPost("https://trailmap.example/mobileUpload");
        
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        // The JSON travels as a form field, so it is URL-encoded along with the email rather than
        // sent as a JSON body.
        nameValuePairs.add(new BasicNameValuePair("routesJson", jsonString));
        nameValuePairs.add(new BasicNameValuePair("email",  emailAddress));
        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
     
        HttpResponse response = httpclient.execute(httppost);
        int statuscode = response.getStatusLine().getStatusCode();
        httpclient.getConnectionManager().shutdown();
        logger.debug(" ROUTE UPLOAD, http status: " + statuscode );
 
        // Other success codes, such as 201, also yield false.
        return (statuscode == 200);
        
	}
	
    public static void main(String [] args){
    	
    }	
	
}
