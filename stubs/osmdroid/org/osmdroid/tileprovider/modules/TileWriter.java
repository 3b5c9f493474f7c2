/* Stand-in for the osmdroid map library (a modified build that no registry serves): only the members this app calls. */
package org.osmdroid.tileprovider.modules;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.tileprovider.tilesource.ITileSource;

/** Writes downloaded tiles where MapTileFilesystemProvider reads them. */
public class TileWriter {

	public boolean saveFile(final ITileSource pTileSource, final MapTile pTile, final InputStream pStream) {
		final File file = new File(OpenStreetMapTileProviderConstants.OSMDROID_PATH + "/tiles/" + pTileSource.getTileRelativeFilenameString(pTile));
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			final byte[] buffer = new byte[8192];
			int length;
			while ((length = pStream.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}
			return true;
		} catch (final IOException e) {
			return false;
		}
	}
}
