/* Stand-in for the osmdroid map library (a modified build that no registry serves): only the members this app calls. */
package org.osmdroid.tileprovider.constants;

import android.os.Environment;

import java.io.File;

public interface OpenStreetMapTileProviderConstants {

	/** Tiles lie under OSMDROID_PATH/tiles/<pathBase>, archives under OSMDROID_PATH/archives. */
	File OSMDROID_PATH = new File(Environment.getExternalStorageDirectory(), "osmdroid");
}
