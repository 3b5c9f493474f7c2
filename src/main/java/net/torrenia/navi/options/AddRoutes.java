/*
 * Activity offering two ways to get routes: scanning a QR code with the external ZXing scanner
 * app, or opening AddRoutesManually to type a code. The scan result comes back through
 * onActivityResult under request code 1. If the text contains aeuRouteCode, the digits after
 * "aeuRouteCode=" are parsed as an int and passed, together with a spinner dialog, to a
 * RoutesDownloader task. Text without the marker, or that fails to parse, shows an invalid-code
 * dialog.
 */
package net.torrenia.navi.options;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelbetor.navi.R;

import net.torrenia.navi.tasks.RoutesDownloader;
import net.torrenia.navi.util.Configuration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddRoutes extends FragmentActivity {

	private static final Logger logger = LoggerFactory.getLogger(AddRoutes.class);
	/**
	 * The ID passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_DOWNLOAD_INVALID = 1;
	Configuration config;
	ProgressDialog initProgressBar;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		config = Configuration.getInstance();

		setContentView(R.layout.route_download_dialog);

		// Built here and handed to RoutesDownloader; because it is not cancelable, the back key
		// cannot dismiss it.
		initProgressBar = new ProgressDialog(this);
		initProgressBar.setCancelable(false);
		initProgressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		initProgressBar.setProgress(0);
		initProgressBar.setMax(100);

		// set the background image
		ImageView imgview = (ImageView) findViewById(R.id.imageView11);
		// Any other context keeps the layout's default image.
		if (config.getContext() == Configuration.CONTEXT_TORRENIA) {
			imgview.setImageDrawable(getResources().getDrawable(R.drawable.app_back_torrenia));
		} else if (config.getContext() == Configuration.CONTEXT_PELBETOR) {
			imgview.setImageDrawable(getResources().getDrawable(R.drawable.app_back_carib));
		}
		imgview.setScaleType(ImageView.ScaleType.FIT_XY);

		// adapt domain name within the text
		TextView textView = (TextView) findViewById(R.id.downloadIntroText);
		// The domain setting fills the placeholder in the string resource.
		String text = String.format(getResources().getString(R.string.downloadDescription2), Configuration.getInstance().getSettings().getProperty("domain"));
		textView.setText(text);

	}


	public void startQRCodeScanner(View view) {
		// invoke the ZXing scanner app
		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		intent.putExtra("com.google.zxing.client.android.SCAN.SCAN_MODE", "QR_CODE_MODE");
		// Request code 1 is the only one onActivityResult handles.
		startActivityForResult(intent, 1);
		overridePendingTransition(R.anim.activity_to_in,R.anim.activity_to_out);
	}


	public void startManualDownload(View view) {
		Intent i = new Intent(this, AddRoutesManually.class);
		startActivity(i);
		overridePendingTransition(R.anim.activity_to_in,R.anim.activity_to_out);
	}



	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		logger.debug("SCAN: returned from scanning");

		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				String contents = intent.getStringExtra("SCAN_RESULT");
				logger.debug("SCAN: ZXing: "+contents);

				// This marker check has no "="; the exact "aeuRouteCode=" position is found in
				// getDownloadCodeFromQRCode.
				if (contents.indexOf("aeuRouteCode") == -1) {
					showDialog(DIALOG_DOWNLOAD_INVALID);
				} else {
				try {
					RoutesDownloader downloadTask = new RoutesDownloader(this, initProgressBar, getDownloadCodeFromQRCode(contents));
					downloadTask.execute();
				} catch (NumberFormatException e) {
					// no number right after "aeuRouteCode="
					showDialog(DIALOG_DOWNLOAD_INVALID);
				}
				}

			} else if (resultCode == RESULT_CANCELED) {
				logger.debug("SCAN: ZXing Cancelled");
			}
		}
	}



	private static int getDownloadCodeFromQRCode(String content) {
		// 13 is the length of "aeuRouteCode=", so the code is everything after it up to the end of
		// the text. For example, "...?aeuRouteCode=4711" yields 4711, while any trailing text such
		// as "&a=b" makes parseInt throw NumberFormatException.
		int idx = content.indexOf("aeuRouteCode=");
		String id = content.substring(idx+13);

		System.out.println(id);

		return Integer.parseInt(id);
	}




	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		switch(id) {
		case DIALOG_DOWNLOAD_INVALID:
			// The invalid-code message is formatted with the domain setting.
			builder.setMessage(String.format(getResources().getString(R.string.downloadCodeInvalid), config.getSettings().getProperty("domain")))
			.setPositiveButton(R.string.dialog_positiv, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int id) {
					// positive button has been clicked
					// nothing to do
				}
			});
			// The dialog is built and shown here directly; the value returned below comes from the
			// superclass.
			builder.create().show();
			break;
		}

		return super.onCreateDialog(id);
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Replaces the default back transition with the reverse slide used by the other option
		// screens.
		overridePendingTransition(R.anim.activity_back_in,R.anim.activity_back_out);
	}

}
