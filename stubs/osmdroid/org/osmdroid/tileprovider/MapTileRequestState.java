/* Stand-in for the osmdroid map library (a modified build that no registry serves): only the members this app calls. */
package org.osmdroid.tileprovider;

public class MapTileRequestState {

	private final MapTile mMapTile;

	public MapTileRequestState(final MapTile mapTile) {
		mMapTile = mapTile;
	}

	public MapTile getMapTile() {
		return mMapTile;
	}
}
