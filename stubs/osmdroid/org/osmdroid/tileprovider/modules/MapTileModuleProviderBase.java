/* Stand-in for the osmdroid map library (a modified build that no registry serves): only the members this app calls. */
package org.osmdroid.tileprovider.modules;

import android.graphics.drawable.Drawable;

import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.tilesource.ITileSource;

/** One source of tiles in a provider array. Loading is synchronous here. */
public abstract class MapTileModuleProviderBase {

	public MapTileModuleProviderBase(final int pThreadPoolSize, final int pPendingQueueSize) {
	}

	/** A module that needs a data connection gives nothing when there is none. */
	public abstract boolean getUsesDataConnection();

	protected abstract String getName();

	protected abstract String getThreadGroupName();

	/** A TileLoader. */
	protected abstract Runnable getTileLoader();

	public abstract int getMinimumZoomLevel();

	public abstract int getMaximumZoomLevel();

	public abstract void setTileSource(ITileSource tileSource);

	/** The tile from this module's loader, or null when it has none. */
	public Drawable loadTile(final MapTileRequestState pState) throws CantContinueException {
		return ((TileLoader) getTileLoader()).loadTile(pState);
	}

	public abstract class TileLoader implements Runnable {

		/** The tile, or null when this module has none. */
		public abstract Drawable loadTile(MapTileRequestState pState) throws CantContinueException;

		@Override
		public void run() {
			// the provider array calls loadTile itself
		}
	}

	public static class CantContinueException extends Exception {

		public CantContinueException(final Throwable pCause) {
			super(pCause);
		}
	}
}
