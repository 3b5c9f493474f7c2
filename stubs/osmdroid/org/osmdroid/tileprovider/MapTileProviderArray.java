/* Stand-in for the osmdroid map library (a modified build that no registry serves): only the members this app calls. */
package org.osmdroid.tileprovider;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;

/** Asks its modules for a tile in list order; the first that gives one wins. */
public class MapTileProviderArray extends MapTileProviderBase {

	protected final List<MapTileModuleProviderBase> mTileProviderList = new ArrayList<MapTileModuleProviderBase>();

	public MapTileProviderArray(final ITileSource pTileSource, final IRegisterReceiver pRegisterReceiver) {
		super(pTileSource);
	}

	@Override
	protected Drawable loadMapTile(final MapTile pTile) {
		final MapTileRequestState state = new MapTileRequestState(pTile);
		for (final MapTileModuleProviderBase provider : mTileProviderList) {
			if (pTile.getZoomLevel() < provider.getMinimumZoomLevel() || pTile.getZoomLevel() > provider.getMaximumZoomLevel()) {
				continue;
			}
			try {
				final Drawable tile = provider.loadTile(state);
				if (tile != null) {
					return tile;
				}
			} catch (final MapTileModuleProviderBase.CantContinueException e) {
				// the next module is asked
			}
		}
		return null;
	}

	@Override
	public void setTileSource(final ITileSource pTileSource) {
		super.setTileSource(pTileSource);
		for (final MapTileModuleProviderBase provider : mTileProviderList) {
			provider.setTileSource(pTileSource);
		}
	}
}
