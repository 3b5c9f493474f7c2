/*
 * Builds a support-library alert dialog from the route download layout and fills its intro text
 * with a localized description. The configured "domain" setting is formatted into that
 * description. The only other method writes a debug log line.
 */
package net.torrenia.navi.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelbetor.navi.R;

import net.torrenia.navi.util.Configuration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadChoice extends DialogFragment{

	private static final Logger logger = LoggerFactory.getLogger(DownloadChoice.class);
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		    // Use the Builder class for convenient dialog construction
		    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    LayoutInflater inflater = getActivity().getLayoutInflater();
		    // The layout is inflated with a null parent because the dialog, not a view group,
		    // hosts it.
		    View routeinfo_dialog = inflater.inflate(R.layout.route_download_dialog, null);
		    builder.setView(routeinfo_dialog);
		    
		    TextView qr = (TextView)routeinfo_dialog.findViewById(R.id.downloadIntroText);
		    
		    String domain = Configuration.getInstance().getSettings().getProperty("domain");
		  
		    
		    // The downloadDescription2 resource is used as a format pattern, so its placeholder
		    // receives the domain value. A pattern without a placeholder shows its text unchanged.
		    String text = String.format(getResources().getString(R.string.downloadDescription2),domain);
		    		
		    qr.setText(text);
		    
		    
		    	  return builder.create();
		 
	}
	
	/**
	 * Only writes a debug log entry.
	 */
	public void startQRCodeScanner(View view){
		logger.debug("START QRCodeScanner");
	}
	
}
