/* Stand-in for the osmdroid map library (a modified build that no registry serves): only the members this app calls. */
package org.osmdroid.tileprovider.tilesource;

import org.osmdroid.tileprovider.MapTile;

public interface ITileSource {

	String name();

	/** The folder of this source's tiles under OSMDROID_PATH/tiles. */
	String pathBase();

	/** pathBase/zoom/x/y and the image file ending. */
	String getTileRelativeFilenameString(MapTile aTile);

	int getMinimumZoomLevel();

	int getMaximumZoomLevel();

	int getTileSizePixels();
}
