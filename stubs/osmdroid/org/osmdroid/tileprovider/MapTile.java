/* Stand-in for the osmdroid map library (a modified build that no registry serves): only the members this app calls. */
package org.osmdroid.tileprovider;

public class MapTile {

	private final int mZoomLevel;
	private final int mX;
	private final int mY;

	public MapTile(final int zoomLevel, final int tileX, final int tileY) {
		mZoomLevel = zoomLevel;
		mX = tileX;
		mY = tileY;
	}

	public int getZoomLevel() {
		return mZoomLevel;
	}

	public int getX() {
		return mX;
	}

	public int getY() {
		return mY;
	}

	@Override
	public String toString() {
		return mZoomLevel + "/" + mX + "/" + mY;
	}
}
