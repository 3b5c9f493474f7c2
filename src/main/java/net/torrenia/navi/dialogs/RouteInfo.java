/*
 * Shows a dialog with either route metadata or marker details, depending on which field was set
 * before the dialog is built. Callers assign the route via setMeta or the marker via
 * setMarkerMeta, then show the fragment. onCreateDialog inflates the shared metadata layout and
 * fills its text views. A single OK button closes it.
 */
package net.torrenia.navi.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelbetor.navi.R;

import net.torrenia.navi.beans.Marker;
import net.torrenia.navi.beans.RouteMetaData;

public class RouteInfo extends DialogFragment {
	/**
	 * Both references stay null until their setter is called. They are read once, while the dialog
	 * is built, so later changes do not reach a shown dialog.
	 */
	RouteMetaData routeMeta;
	Marker markerMeta;

	public Marker getMarkerMeta() {
		return markerMeta;
	}

	public void setMarkerMeta(Marker markerMeta) {
		this.markerMeta = markerMeta;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View routeinfo_dialog = inflater.inflate(
				R.layout.route_metadata_dialog, null);
		builder.setView(routeinfo_dialog);

		// The route branch runs only when no marker is set, so a marker wins when both are
		// present. The marker branch reuses the distance view for the marker name and leaves the
		// altitude views as inflated. With neither field set, every view keeps its layout text.
		if (routeMeta != null && markerMeta == null) {

			((TextView) routeinfo_dialog.findViewById(R.id.geoInfoHeader))
					.setText(getResources().getString(R.string.route_info));
			((TextView) routeinfo_dialog.findViewById(R.id.distance))
					.setText(getResources().getString(
							R.string.geoInfo_distance)
							+ ":  "
							+ this.routeMeta.getDistance() + "km");
			((TextView) routeinfo_dialog.findViewById(R.id.altitudeUp))
					.setText(getResources().getString(R.string.geoInfo_up)
							+ ":  " + this.routeMeta.getUp() + "hm");
			((TextView) routeinfo_dialog.findViewById(R.id.altitudeDown))
					.setText(getResources().getString(R.string.geoInfo_down)
							+ ":  " + this.routeMeta.getDown() + "hm");
			((TextView) routeinfo_dialog.findViewById(R.id.routeCode))
					.setText(getResources().getString(R.string.geoInfo_code)
							+ ":  " + this.routeMeta.getId());

		} else if (markerMeta != null) {
			((TextView) routeinfo_dialog.findViewById(R.id.geoInfoHeader))
					.setText(getResources().getString(R.string.marker_info));
			((TextView) routeinfo_dialog.findViewById(R.id.distance))
					.setText(markerMeta.getName());

			((TextView) routeinfo_dialog.findViewById(R.id.routeCode))
					.setText(getResources().getString(R.string.geoInfo_code)
							+ ":  " + markerMeta.getId());
		}

		// The listener does nothing itself. The AlertDialog dismisses itself after a button click,
		// so OK just closes it.
		builder.setNegativeButton("OK", new CancelOnClickListener());

		return builder.create();

	}

	public RouteMetaData getMeta() {
		return routeMeta;
	}

	public void setMeta(RouteMetaData meta) {
		this.routeMeta = meta;
	}

	private final class CancelOnClickListener implements
			DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {

		}
	}

}
