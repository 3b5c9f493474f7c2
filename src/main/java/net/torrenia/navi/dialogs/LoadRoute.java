/*
 * Platform DialogFragment, not the support-library one the other dialogs use, whose onCreateDialog
 * returns null.
 */
package net.torrenia.navi.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class LoadRoute extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return null;
	    
	}
}
