/*
 * Asks for an email address and a choice from a fixed list of numbers, then starts a
 * RoutesUploader with them. onCreateDialog builds the alert dialog with placeholder button
 * handlers. onStart runs once the dialog exists: it configures the number picker and replaces the
 * positive button's handler, so validation can reject input without closing. The context used for
 * the upload and the toast comes from setContext or falls back to the hosting activity.
 */
package net.torrenia.navi.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.pelbetor.navi.R;

import net.torrenia.navi.tasks.RoutesUploader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadRoutesDialog extends DialogFragment {

	private String enteredEmail;
	private Context context;

	private static final Logger logger = LoggerFactory
			.getLogger(UploadRoutesDialog.class);

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		LayoutInflater inflater = getActivity().getLayoutInflater();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		View upload_dialog = inflater.inflate(R.layout.route_upload_dialog,
				null);

		final EditText emailAddress = (EditText) upload_dialog
				.findViewById(R.id.uploadEmailAddress);

		// This reads the field right after inflation, before the user can type. The value that is
		// used is read again in the positive click handler.
		enteredEmail = emailAddress.getText().toString();

		builder.setView(upload_dialog)
				// Add action buttons
				.setPositiveButton(R.string.dialog_positiv,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
							}
						})
				.setNegativeButton(R.string.dialog_negativ,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
							}
						});

		return builder.create();
	}

	// The positive button gets its own listener so the dialog stays open on invalid input
	@Override
	public void onStart() {
		super.onStart();

		// safety check in case dialog is null for any reason
		AlertDialog d = (AlertDialog) getDialog();
		// a dialog made again after a rotation, or never given a context, uses its activity
		if (context == null) {
			context = getActivity();
		}

		// When there is no dialog, a fresh copy of the layout is inflated so the lookups below
		// still find views. That copy is never shown.
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// use the views of the shown dialog when there is one
		View upload_dialog = d != null ? d.getWindow().getDecorView()
				: inflater.inflate(R.layout.route_upload_dialog, null);

		final EditText emailAddress = (EditText) upload_dialog
				.findViewById(R.id.uploadEmailAddress);

		final NumberPicker nump = (NumberPicker) upload_dialog
				.findViewById(R.id.daysPickerUpload);

		// Picker positions 0 to 6 index into this array, so position 5 shows and uploads "10".
		final String[] values = { "1", "2", "3", "4", "5", "10", "15" };

		nump.setMaxValue(values.length - 1);
		nump.setMinValue(0);
		nump.setDisplayedValues(values);
		nump.setWrapSelectorWheel(false);

		if (d != null) {
			// getButton returns a button only once the dialog has been created, which is why this
			// runs in onStart rather than onCreateDialog.
			Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					enteredEmail = emailAddress.getText().toString();
					if (enteredEmail.length() >= 8
							&& enteredEmail.indexOf("@") != -1) {

						String chosenValue = values[nump.getValue()];

						RoutesUploader uploadTask = new RoutesUploader(
								context, Integer.parseInt(chosenValue),
								emailAddress.getText().toString());
						uploadTask.execute();

						// Only a valid submission dismisses the dialog; the invalid branch leaves
						// it open for correction.
						dismiss();
					} else {

						Toast.makeText(
								context,
								getResources().getString(
										R.string.validate_uploadDialog_1),
								Toast.LENGTH_SHORT).show();
						emailAddress
								.setError("Bitte eine Email Adresse eingeben.");
					}
				}
			});
		}
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}
}
