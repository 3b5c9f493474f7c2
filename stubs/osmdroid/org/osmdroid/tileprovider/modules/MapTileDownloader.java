/* Stand-in for the osmdroid map library (a modified build that no registry serves): only the members this app calls. */
package org.osmdroid.tileprovider.modules;

import android.graphics.drawable.Drawable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

/** Fetches a tile of an online source, stores it with the writer and gives it. */
public class MapTileDownloader extends TileSourceModuleBase {

	private final TileWriter mFilesystemCache;
	private final INetworkAvailablityCheck mNetworkAvailablityCheck;

	public MapTileDownloader(final ITileSource pTileSource, final TileWriter pFilesystemCache, final INetworkAvailablityCheck pNetworkAvailablityCheck) {
		super(pTileSource);
		mFilesystemCache = pFilesystemCache;
		mNetworkAvailablityCheck = pNetworkAvailablityCheck;
	}

	@Override
	public boolean getUsesDataConnection() {
		return true;
	}

	@Override
	protected Runnable getTileLoader() {
		return new TileLoader() {
			@Override
			public Drawable loadTile(final MapTileRequestState pState) {
				if (!(mTileSource instanceof OnlineTileSourceBase) || !mNetworkAvailablityCheck.getNetworkAvailable()) {
					return null;
				}
				HttpURLConnection connection = null;
				try {
					// Here the download runs on whatever thread asks for the tile, whereas
					// osmdroid runs its downloader on worker threads.
					connection = (HttpURLConnection) new URL(((OnlineTileSourceBase) mTileSource).getTileURLString(pState.getMapTile())).openConnection();
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						return null;
					}
					final byte[] data;
					try (InputStream in = connection.getInputStream()) {
						data = in.readAllBytes();
					}
					mFilesystemCache.saveFile(mTileSource, pState.getMapTile(), new ByteArrayInputStream(data));
					return toDrawable(new ByteArrayInputStream(data));
				} catch (final IOException e) {
					return null;
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		};
	}
}
