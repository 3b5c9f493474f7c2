/* Stand-in for the osmdroid map library (a modified build that no registry serves): only the members this app calls. */
package org.osmdroid.tileprovider.modules;

import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.tileprovider.tilesource.ITileSource;

/** Reads the tiles cached under OSMDROID_PATH/tiles. */
public class MapTileFilesystemProvider extends TileSourceModuleBase {

	public MapTileFilesystemProvider(final IRegisterReceiver pRegisterReceiver, final ITileSource pTileSource) {
		super(pTileSource);
	}

	@Override
	protected Runnable getTileLoader() {
		return new TileLoader() {
			@Override
			public Drawable loadTile(final MapTileRequestState pState) {
				final File file = new File(OpenStreetMapTileProviderConstants.OSMDROID_PATH + "/tiles/"
						+ mTileSource.getTileRelativeFilenameString(pState.getMapTile()));
				if (!file.exists()) {
					return null;
				}
				try (InputStream in = new FileInputStream(file)) {
					return toDrawable(in);
				} catch (final IOException e) {
					return null;
				}
			}
		};
	}
}
