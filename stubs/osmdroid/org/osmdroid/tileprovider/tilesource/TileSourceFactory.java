/* Stand-in for the osmdroid map library (a modified build that no registry serves): only the members this app calls. */
package org.osmdroid.tileprovider.tilesource;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;

public class TileSourceFactory {

	public static final OnlineTileSourceBase DEFAULT_TILE_SOURCE = new OnlineTileSourceBase("Mapnik", ResourceProxy.string.mapnik, 0, 18, 256, ".png",
			"http://tile.openstreetmap.org/") {
		@Override
		public String getTileURLString(final MapTile aTile) {
			return getBaseUrl() + aTile + mImageFilenameEnding;
		}
	};
}
