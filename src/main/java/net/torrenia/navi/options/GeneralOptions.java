/*
 * Options menu activity. onCreate labels five buttons with two-line HTML text, and each button
 * handler opens another screen or the store. buyOfflineMaps searches the store app for the
 * play_search_uri setting and falls back to the web store when no app handles market links. The
 * other handlers start AddRoutes, SendRoutes, DeleteData and SendFeedback with a forward slide,
 * and back press uses the matching reverse slide.
 */
package net.torrenia.navi.options;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.pelbetor.navi.R;

import net.torrenia.navi.util.Configuration;

public class GeneralOptions extends FragmentActivity {
	
	Configuration config;
	
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		config = Configuration.getInstance();
		
		setContentView(R.layout.show_general_options);
		
        // set the background image
        ImageView imgview = (ImageView) findViewById(R.id.imageView11);
        // Any other context keeps the layout's default image.
        if (config.getContext() == Configuration.CONTEXT_TORRENIA) {
        	imgview.setImageDrawable(getResources().getDrawable(R.drawable.app_back_torrenia));
        } else if (config.getContext() == Configuration.CONTEXT_PELBETOR) {
        	imgview.setImageDrawable(getResources().getDrawable(R.drawable.app_back_carib));
        }
		imgview.setScaleType(ImageView.ScaleType.FIT_XY);
       
        
        // Buy map
		Button buyButton = (Button) findViewById(R.id.buyMapButton);
		// Html.fromHtml turns this markup into styled text: a big green title, a line break, then
		// a small subtitle. The same pattern labels every button below.
		String text1 = "<big> <font color='#008000'>"+getString(R.string.options_BuyMap_1)+"</font> </big><br/><small>"+getString(R.string.options_BuyMap_2)+"</small>";
		buyButton.setText(Html.fromHtml(text1)); 

		// Add downloaded routes
		Resources res = getResources(); 
		Button routeButton = (Button) findViewById(R.id.loadRouteButton);
		// Only this subtitle is a format string, filled with the domain setting.
		String text2 = "<big> <font color='#008000'>"+getString(R.string.options_addRoute_1)+"</font> </big><br/><small>"+String.format(res.getString(R.string.options_addRoute_2), config.getSettings().getProperty("domain"))+"</small>";
		routeButton.setText(Html.fromHtml(text2)); 
		
		// send selected tracks
		Button tracksButton = (Button) findViewById(R.id.sendRouteButton);
		String text3 = "<big> <font color='#008000'>"+getString(R.string.options_sendRoute_1)+"</font> </big><br/><small>"+getString(R.string.options_sendRoute_2)+"</small>";
		tracksButton.setText(Html.fromHtml(text3)); 
		
		// delete user data
		Button deleteButton = (Button) findViewById(R.id.purgeDataButton);
		String text4 = "<big> <font color='#008000'>"+getString(R.string.options_delete_1)+"</font> </big><br/><small>"+getString(R.string.options_delete_2)+"</small>";
		deleteButton.setText(Html.fromHtml(text4)); 
		
		// feedback
		Button feedbackButton = (Button) findViewById(R.id.feedbackButton);
		String text5 = "<big> <font color='#008000'>"+getString(R.string.options_feedback_1)+"</font> </big><br/><small>"+getString(R.string.options_feedback_2)+"</small>";
		feedbackButton.setText(Html.fromHtml(text5));
		
	
	}
	
	public void buyOfflineMaps(View view) {
		// Falls back to "publisher.example" when the setting is missing.
		String searchToken = config.getSettings().getProperty("play_search_uri", "publisher.example");
		// The market scheme opens the on-device store app.
		String marketUri = "market://search?q="+searchToken;
		String playUri = "http://play.google.com/store/search?q=pub:"+searchToken;
		 
		// open the store app, fall back to the store website
		try {
		    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri)));
		} catch (ActivityNotFoundException e) {
		    // The "pub:" prefix makes the web store search by publisher name.
		    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(playUri)));
		}
			
		// Called after startActivity so the slide applies to whichever screen was opened.
		overridePendingTransition(R.anim.activity_to_in,R.anim.activity_to_out);
	}
	
	
	public void addRoute(View view) {
		Intent i = new Intent(this, AddRoutes.class);
		// overridePendingTransition must come right after startActivity to affect this transition.
		startActivity(i);
		overridePendingTransition(R.anim.activity_to_in,R.anim.activity_to_out);
	}
	
	
	public void sendRoutes(View view) {
		Intent i = new Intent(this, SendRoutes.class);
		startActivity(i);
		overridePendingTransition(R.anim.activity_to_in,R.anim.activity_to_out);
	}

	
	public void deleteData(View view) {
		Intent i = new Intent(this, DeleteData.class);
		startActivity(i);
		overridePendingTransition(R.anim.activity_to_in,R.anim.activity_to_out);
	}
	
	
	public void sendFeedback(View view) {
		Intent i = new Intent(this, SendFeedback.class);
		startActivity(i);
		overridePendingTransition(R.anim.activity_to_in,R.anim.activity_to_out);
	}
	
	
	 @Override
	 public void onBackPressed() {
	     super.onBackPressed();
	     // Reverse slide, mirroring the forward animation used when opening sub-screens.
	     overridePendingTransition(R.anim.activity_back_in,R.anim.activity_back_out);
	 }


}
