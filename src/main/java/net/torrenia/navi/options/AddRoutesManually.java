/*
 * Activity where the user types a route download code. The text must be longer than two characters
 * and parse as an int; it is then passed, with a non-cancelable spinner dialog, to a
 * RoutesDownloader task. The intro text and the input hint are formatted with the configured
 * domain, and the background image depends on the Configuration context.
 */
package net.torrenia.navi.options;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbetor.navi.R;

import net.torrenia.navi.tasks.RoutesDownloader;
import net.torrenia.navi.util.Configuration;

public class AddRoutesManually extends FragmentActivity {

	Configuration config;
	ProgressDialog initProgressBar;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		config = Configuration.getInstance();

		setContentView(R.layout.route_download_manual_dialog);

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
		String text = String.format(getResources().getString(R.string.downloadDescription), Configuration.getInstance().getSettings().getProperty("domain"));
		textView.setText(text);


		// adapt domain name within the web address text
		EditText downloadCodeBox = (EditText) findViewById(R.id.downloadCode);
		// The hint shows the domain inside the empty code box.
		String hintText = String.format(getResources().getString(R.string.downloadCodeHint), Configuration.getInstance().getSettings().getProperty("domain"));
		downloadCodeBox.setHint(hintText);

	}




	public void downloadManually(View view) {
		EditText userInput = (EditText) findViewById(R.id.downloadCode);

		// validate user input
		if (userInput.getText().toString().length()>2) {
			try {
				// Values outside the int range, such as 2147483648, throw here as well.
				RoutesDownloader downloadTask = new RoutesDownloader(this, initProgressBar, Integer.parseInt(userInput.getText().toString()));
				downloadTask.execute();
			} catch (NumberFormatException e) {
				// not a number, or too large for a code
				Toast.makeText(this, String.format(getResources().getString(R.string.downloadCodeInvalid), config.getSettings().getProperty("domain")), Toast.LENGTH_LONG).show();
			}
		} else {
			// Input of two characters or fewer gets this prompt instead of the invalid-code
			// message.
			Toast.makeText(this, getResources().getString(R.string.validate_uploadDialog_2), Toast.LENGTH_LONG).show();
		}
	}







	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Reverse slide animation matching the forward one used to open this screen.
		overridePendingTransition(R.anim.activity_back_in,R.anim.activity_back_out);
	}

}
