/* Stand-in for the osmdroid map library (a modified build that no registry serves): only the members this app calls. */
package org.osmdroid.views.overlay;

import org.osmdroid.util.GeoPoint;

public class OverlayItem {

	private final String mTitle;
	private final GeoPoint mGeoPoint;

	public OverlayItem(final String aTitle, final String aSnippet, final GeoPoint aGeoPoint) {
		mTitle = aTitle;
		mGeoPoint = aGeoPoint;
	}

	public String getTitle() {
		return mTitle;
	}

	public GeoPoint getPoint() {
		return mGeoPoint;
	}
}
