/*
 * Shows the route upload form as an activity. onCreate sets the background from the Configuration
 * context and fills a day picker whose positions map to the labels in values. send checks the
 * email field and starts a RoutesUploader for the chosen number of days. The values array is
 * shared by both methods, so send depends on onCreate having filled it.
 */
package net.torrenia.navi.options;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.pelbetor.navi.R;

import net.torrenia.navi.tasks.RoutesUploader;
import net.torrenia.navi.util.Configuration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Route upload dialog and functionality.
 * 
 */
public class SendRoutes extends FragmentActivity {

	private static final Logger logger = LoggerFactory.getLogger(SendRoutes.class);
	Configuration config;	
	ProgressDialog initProgressBar;
	/**
	 * Picker labels indexed by picker position; send turns the selected label back into a day
	 * count.
	 */
	String[] values = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        config = Configuration.getInstance();
		setContentView(R.layout.route_upload_dialog);

        ImageView imgview = (ImageView)findViewById(R.id.imageView11);
        if (config.getContext() == Configuration.CONTEXT_TORRENIA) {
            imgview.setImageDrawable( getResources().getDrawable(R.drawable.app_back_torrenia) );
        } else if (config.getContext() == Configuration.CONTEXT_PELBETOR){
            imgview.setImageDrawable( getResources().getDrawable(R.drawable.app_back_carib) );
        }
        imgview.setScaleType(ImageView.ScaleType.FIT_XY);

		NumberPicker nump = (NumberPicker)findViewById(R.id.daysPickerUpload);

		values = new String[7];
		values[0] = "1";
		values[1] = "2"; 
		values[2] = "3"; 
		values[3] = "4"; 
		values[4] = "5"; 
		values[5] = "10"; 
		values[6] = "15"; 
		
		// The range 0..6 is set before the labels because NumberPicker rejects a displayed-values
		// array shorter than the range. Position 5 shows "10" and later parses to 10 days.
		nump.setMaxValue(values.length-1);
		nump.setMinValue(0);
		nump.setDisplayedValues(values);
		// Without wrapping, scrolling past "15" does not jump back to "1".
		nump.setWrapSelectorWheel(false);
	}
	
	/**
	 * Validates input and starts the upload of the routes of the chosen number of days.
	 * @param view
	 */
	public void send(View view){
		EditText emailAddress = (EditText) findViewById(R.id.uploadEmailAddress);
		NumberPicker nump = (NumberPicker)findViewById(R.id.daysPickerUpload);
		
		String email = emailAddress.getText().toString();
		
		if(email.length()<8 || email.indexOf("@") == -1){
			Toast.makeText(this,getResources().getString(R.string.validate_uploadDialog_1), Toast.LENGTH_LONG).show();
		}else{
			// getValue returns the position, not the label, so the label is looked up in values:
			// position 6 gives "15".
			String chosenValue = values[nump.getValue()];
			
			RoutesUploader uploadTask = new RoutesUploader(this,
													Integer.parseInt(chosenValue),
													emailAddress.getText().toString());
			// Days and address are passed through the constructor, so execute gets an empty
			// argument array.
			uploadTask.execute(new String[0]);

		}
	} 
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back_out);
	}


}
