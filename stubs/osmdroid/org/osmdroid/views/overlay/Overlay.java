/* Stand-in for the osmdroid map library (a modified build that no registry serves): only the members this app calls. */
package org.osmdroid.views.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import org.osmdroid.ResourceProxy;
import org.osmdroid.views.MapView;

/** Drawn over the tiles, in list order; touches reach the top one first. */
public abstract class Overlay {

	public Overlay(final Context ctx) {
	}

	public Overlay(final ResourceProxy pResourceProxy) {
	}

	protected abstract void draw(Canvas c, MapView osmv, boolean shadow);

	/** The map draws each overlay after its tiles. */
	public void draw(final Canvas c, final MapView osmv) {
		draw(c, osmv, false);
	}

	/** True when the overlay took the touch. */
	public boolean onTouchEvent(final MotionEvent event, final MapView mapView) {
		return false;
	}

	/** True when the overlay took the tap. */
	public boolean onSingleTapUp(final MotionEvent e, final MapView mapView) {
		return false;
	}
}
