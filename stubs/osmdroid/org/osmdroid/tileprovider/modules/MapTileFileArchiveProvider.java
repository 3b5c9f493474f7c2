/* Stand-in for the osmdroid map library (a modified build that no registry serves): only the members this app calls. */
package org.osmdroid.tileprovider.modules;

import android.graphics.drawable.Drawable;
import android.os.Environment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.tilesource.ITileSource;

/** Serves tiles from archive files; the first archive that holds a tile gives it. */
public class MapTileFileArchiveProvider extends TileSourceModuleBase {

	protected final ArrayList<IArchiveFile> mArchiveFiles = new ArrayList<IArchiveFile>();

	/** Without archives given, findArchiveFiles collects them. */
	public MapTileFileArchiveProvider(final IRegisterReceiver pRegisterReceiver, final ITileSource pTileSource, final IArchiveFile[] pArchives) {
		super(pTileSource);
		if (pArchives == null) {
			findArchiveFiles();
		} else {
			Collections.addAll(mArchiveFiles, pArchives);
		}
	}

	/** The app's archive providers override it to pick their folders. */
	protected void findArchiveFiles() {
	}

	protected boolean getSdCardAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	@Override
	protected Runnable getTileLoader() {
		return new TileLoader() {
			@Override
			public Drawable loadTile(final MapTileRequestState pState) {
				for (final IArchiveFile archive : mArchiveFiles) {
					final InputStream in = archive.getInputStream(mTileSource, pState.getMapTile());
					if (in != null) {
						return toDrawable(in);
					}
				}
				return null;
			}
		};
	}
}
