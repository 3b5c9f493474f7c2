/* Stand-in for the osmdroid map library (a modified build that no registry serves): only the members this app calls. */
package org.osmdroid.util;

import android.location.Location;

/** A point in microdegrees (E6). */
public class GeoPoint {

	private final int mLatitudeE6;
	private final int mLongitudeE6;

	public GeoPoint(final double aLatitude, final double aLongitude) {
		mLatitudeE6 = (int) Math.round(aLatitude * 1E6);
		mLongitudeE6 = (int) Math.round(aLongitude * 1E6);
	}

	public GeoPoint(final Location aLocation) {
		this(aLocation.getLatitude(), aLocation.getLongitude());
	}

	public int getLatitudeE6() {
		return mLatitudeE6;
	}

	public int getLongitudeE6() {
		return mLongitudeE6;
	}
}
