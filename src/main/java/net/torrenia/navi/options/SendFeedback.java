/*
 * Shows the feedback form as an activity. onCreate loads the layout and picks its background image
 * from the shared Configuration's context. send reads the comment field and, once the text passes
 * a length check, hands it to a FeedbackUploader task. The back key closes the screen with a
 * reverse transition.
 */
package net.torrenia.navi.options;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelbetor.navi.R;

import net.torrenia.navi.tasks.FeedbackUploader;
import net.torrenia.navi.util.Configuration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Feedback send dialog and functionality.
 * 
 */
public class SendFeedback extends FragmentActivity {

	private static final Logger logger = LoggerFactory.getLogger(SendFeedback.class);
	Configuration config;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        config = Configuration.getInstance();

		setContentView(R.layout.feedback_dialog);

        ImageView imgview = (ImageView)findViewById(R.id.imageView11);
        // When the context matches neither constant, the image set in the layout stays as it is;
        // the scale type below is applied in every case.
        if (config.getContext() == Configuration.CONTEXT_TORRENIA) {
            imgview.setImageDrawable( getResources().getDrawable(R.drawable.app_back_torrenia) );
        } else if (config.getContext() == Configuration.CONTEXT_PELBETOR) {
            imgview.setImageDrawable( getResources().getDrawable(R.drawable.app_back_carib) );
        }
        imgview.setScaleType(ImageView.ScaleType.FIT_XY);

	}

	/**
	 * Validates input and sends the feedback text to the server.
	 * @param view
	 */
	public void send(View view){
		EditText feedbackTextField = (EditText) findViewById(R.id.feedbackComment);
		String feedbackText = feedbackTextField.getText().toString();

		// Only the trimmed length is checked, so "  hello  " trims to five characters and is
		// rejected. Text whose trimmed form has eight or more characters passes and is sent with
		// its original whitespace.
		if(feedbackText == null || feedbackText.trim().length() < 8){
			Toast.makeText(this,getResources().getString(R.string.validate_feedbackDialog_1), Toast.LENGTH_LONG).show();
		}else{			
			// The text travels through the task's constructor, so execute gets an empty argument
			// array.
			FeedbackUploader feedbackTask = new FeedbackUploader(this,feedbackText);
			feedbackTask.execute(new String[0]);
		}
	} 
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs right after super.onBackPressed so the finishing activity leaves with the back
		// animations instead of the default transition.
		overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back_out);
	}


}
