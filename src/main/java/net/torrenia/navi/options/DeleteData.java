/*
 * Activity where the user picks which kinds of data to delete (routes, markers, recordings) and a
 * day count from 0 to 29. It then starts a RoutesDeleter task with those choices. At least one box
 * must be ticked; otherwise a toast is shown and no task starts.
 */
package net.torrenia.navi.options;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.pelbetor.navi.R;

import net.torrenia.navi.tasks.RoutesDeleter;
import net.torrenia.navi.util.Configuration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteData extends FragmentActivity {

	private static final Logger logger = LoggerFactory.getLogger(DeleteData.class);
	Configuration config;
	ProgressDialog initProgressBar;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		config = Configuration.getInstance();

		setContentView(R.layout.route_delete_dialog);

		// set the background image
		ImageView imgview = (ImageView) findViewById(R.id.imageView11);
		if (config.getContext() == Configuration.CONTEXT_TORRENIA) {
			imgview.setImageDrawable(getResources().getDrawable(R.drawable.app_back_torrenia));
		} else if (config.getContext() == Configuration.CONTEXT_PELBETOR) {
			imgview.setImageDrawable(getResources().getDrawable(R.drawable.app_back_carib));
		}
		imgview.setScaleType(ImageView.ScaleType.FIT_XY);

		// Setup numberpicker
		NumberPicker np = (NumberPicker) findViewById(R.id.daysPicker);
		// The labels "0" to "29" match picker values 0 to 29 one to one, so getValue equals the
		// number shown.
		String[] nums = new String[30];
		for(int i=0; i<nums.length; i++)
		  nums[i] = Integer.toString(i);

		np.setMinValue(0);
		np.setMaxValue(29);
		// Without wrapping, the wheel stops at 0 and at 29.
		np.setWrapSelectorWheel(false);
		np.setDisplayedValues(nums);
		// Ten days is preselected.
		np.setValue(10);

	}


	public void delete(View view) {

		CheckBox delRoute = (CheckBox) findViewById(R.id.checkBoxRoutes);
		CheckBox delMarker = (CheckBox) findViewById(R.id.checkBoxMarkers);
		CheckBox delRecording = (CheckBox) findViewById(R.id.checkBoxRecordings);
		NumberPicker np = (NumberPicker) findViewById(R.id.daysPicker);


		// validate user input
		if (!delRoute.isChecked() && !delRecording.isChecked() && !delMarker.isChecked()) {
			Toast.makeText(this, getResources().getString(R.string.validate_deleteDialog_1), Toast.LENGTH_LONG).show();
		} else {
			// The argument order is days, routes, recordings, markers, which differs from the
			// checkbox lookup order above.
			RoutesDeleter deleteTask = new RoutesDeleter(this, np.getValue(), delRoute.isChecked(), delRecording.isChecked(), delMarker.isChecked());
			deleteTask.execute();
		}

	}



	 @Override
	 public void onBackPressed() {
	     super.onBackPressed();
	     // Reverse slide animation for leaving this screen.
	     overridePendingTransition(R.anim.activity_back_in,R.anim.activity_back_out);
	 }



}
