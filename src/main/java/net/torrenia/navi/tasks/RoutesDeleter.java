/*
 * Deletes stored routes, recordings and markers older than a given number of days, each only when
 * its flag is set. onPreExecute shows a spinner dialog that cannot be cancelled. doInBackground
 * runs the chosen deletions one store after another, and onPostExecute dismisses the dialog and
 * reports the outcome.
 */
package net.torrenia.navi.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.pelbetor.navi.R;

import net.torrenia.navi.options.GeneralOptions;
import net.torrenia.navi.storage.MarkerDAO;
import net.torrenia.navi.storage.RecorderDAO;
import net.torrenia.navi.storage.RoutesDAO;

public class RoutesDeleter extends AsyncTask<String, Integer, String> {
	
	private ProgressDialog deleteProgressDialog;	
	private Context context;
	private int days;
    private boolean deleteRecording;
    private boolean deleteRoutes;
    private boolean deleteMarkers;


	public RoutesDeleter(Context c, int previousDays, boolean routes, boolean recordings, boolean markers) {
		this.days=previousDays;
		this.context=c;
        this.deleteRecording = recordings;
        this.deleteRoutes = routes;
        this.deleteMarkers = markers;
	}

	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Not cancelable, so the user cannot back out of the dialog until onPostExecute dismisses
		// it.
		this.deleteProgressDialog = new ProgressDialog(this.context);
        this.deleteProgressDialog.setCancelable(false);
        String deleteMessage="Deleting Routes ...";
        this.deleteProgressDialog.setMessage(deleteMessage);
        this.deleteProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.deleteProgressDialog.setProgress(0);
        this.deleteProgressDialog.setMax(100);
        this.deleteProgressDialog.show();
	}

	
	@Override
	protected void onPostExecute(String result) {
        this.deleteProgressDialog.dismiss();
        // A non-null result is shown as the error text.
        if (result != null) {
        	Toast.makeText(context,"Deletion error: "+ result, Toast.LENGTH_LONG).show();
        } else {
        	// If no store was selected, nothing was deleted, so the aborted message is shown and
        	// the options screen is not reopened.
        	if (deleteRecording || deleteRoutes || deleteMarkers) {
    			this.context.startActivity(new Intent(this.context, GeneralOptions.class));
    			Toast.makeText(this.context,context.getResources().getString(R.string.deleteFinished), Toast.LENGTH_SHORT).show();
    		} else {
    			Toast.makeText(this.context,context.getResources().getString(R.string.deleteAborted), Toast.LENGTH_SHORT).show();
    		}
        }
	}
	
	
	@Override
	protected String doInBackground(String... params) {
		if (deleteRoutes) {
			RoutesDAO db = new RoutesDAO(this.context);
			db.open();
			// For routes, a value of zero or fewer days removes every row created before now.
			db.deleteRoutes(days);
			db.close();
		}

		if (deleteRecording) {
			RecorderDAO db = new RecorderDAO(this.context);
			try {
				// The finally blocks close the recordings and markers stores even when a deletion
				// throws.
				db.deleteRecordings(days);
			} finally {
				db.close();
			}
		}
		if (deleteMarkers) {
			MarkerDAO db = new MarkerDAO(this.context);
			db.open();
			try {
				db.deleteMarkers(days);
			} finally {
				db.close();
			}
		}

		return null;
	}

}
