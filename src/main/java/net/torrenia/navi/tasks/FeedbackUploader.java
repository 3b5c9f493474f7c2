/*
 * Sends a user comment together with the app's package name through Feedback.postFeedbackToServer
 * on a background thread. Then, on the UI thread, it either shows a failure toast or opens
 * GeneralOptions and shows a success toast. The error flag links the two phases: doInBackground
 * sets it and onPostExecute reads it, and AsyncTask runs onPostExecute only after the background
 * work ends.
 */
package net.torrenia.navi.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.pelbetor.navi.R;

import java.io.IOException;

import net.torrenia.navi.http.Feedback;
import net.torrenia.navi.options.GeneralOptions;

import org.apache.http.client.ClientProtocolException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeedbackUploader extends AsyncTask<String, Integer, String> {
	
	private static final Logger logger = LoggerFactory.getLogger(FeedbackUploader.class);
	
	private Context context;

	private boolean routesFound = true;
	private boolean error=false;
	private String comment;
	
	
	public FeedbackUploader(Context c, String comment) {
		this.context=c;
		this.comment=comment;
	}

	@Override
	protected String doInBackground(String... params) {
		
		logger.debug("FEEDBACK UPLOAD ");
		
		String pkg = context.getPackageName();
		
		try {
			boolean httpresult = Feedback.postFeedbackToServer(comment, pkg);
			// A false result from the server call counts as a failure, just like a thrown
			// exception.
			if (!httpresult) {
				error=true;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			error=true;
		} catch (IOException e) {
			e.printStackTrace();
			error=true;
		}
		// The return value carries nothing; onPostExecute decides only from the error flag.
		return null;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(String result) {
		if (error) {
			Toast.makeText(context, context.getResources().getString(R.string.sendFeedbackFailed), Toast.LENGTH_LONG).show();
		} else {
			//close the option menu
			Intent intentToStartOptionMenu = new Intent(this.context, GeneralOptions.class);
			this.context.startActivity(intentToStartOptionMenu);
			Toast.makeText(this.context, this.context.getResources().getString(R.string.sendFeedbackSuccess), Toast.LENGTH_SHORT).show();

		}
	}	
}
