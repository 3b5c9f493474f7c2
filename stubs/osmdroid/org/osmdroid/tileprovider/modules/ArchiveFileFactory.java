/* Stand-in for the osmdroid map library (a modified build that no registry serves): only the members this app calls. */
package org.osmdroid.tileprovider.modules;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.ITileSource;

public class ArchiveFileFactory {

	/** An archive for an RMaps .sqlite file, null for any other file. */
	public static IArchiveFile getArchiveFile(final File pFile) {
		if (!pFile.isFile() || !pFile.getName().toLowerCase().endsWith(".sqlite")) {
			return null;
		}
		return new RMapsArchive(SQLiteDatabase.openDatabase(pFile.getPath(), null, SQLiteDatabase.OPEN_READONLY));
	}

	/** Table tiles (x, y, z, image), where z is 17 minus the zoom level. */
	private static class RMapsArchive implements IArchiveFile {

		private final SQLiteDatabase mDatabase;

		RMapsArchive(final SQLiteDatabase pDatabase) {
			mDatabase = pDatabase;
		}

		@Override
		public InputStream getInputStream(final ITileSource pTileSource, final MapTile pTile) {
			final String[] args = { String.valueOf(pTile.getX()), String.valueOf(pTile.getY()), String.valueOf(17 - pTile.getZoomLevel()) };
			try (Cursor cursor = mDatabase.rawQuery("select image from tiles where x = ? and y = ? and z = ?", args)) {
				return cursor.moveToFirst() ? new ByteArrayInputStream(cursor.getBlob(0)) : null;
			}
		}
	}
}
