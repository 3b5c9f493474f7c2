/* Stand-in for the osmdroid map library (a modified build that no registry serves): only the members this app calls. */
package org.osmdroid.tileprovider;

import android.graphics.drawable.Drawable;

import java.util.LinkedHashMap;
import java.util.Map;

import org.osmdroid.tileprovider.tilesource.ITileSource;

/** Gives the map its tiles and keeps the last ones it gave in a small cache. */
public abstract class MapTileProviderBase {

	private static final int CACHE_SIZE = 64;

	private final Map<String, Drawable> mTileCache = new LinkedHashMap<String, Drawable>(CACHE_SIZE, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(final Map.Entry<String, Drawable> eldest) {
			return size() > CACHE_SIZE;
		}
	};

	protected ITileSource mTileSource;

	public MapTileProviderBase(final ITileSource pTileSource) {
		mTileSource = pTileSource;
	}

	/** The tile, or null when nothing can give it. */
	public Drawable getMapTile(final MapTile pTile) {
		Drawable tile = mTileCache.get(pTile.toString());
		if (tile == null) {
			tile = loadMapTile(pTile);
			if (tile != null) {
				mTileCache.put(pTile.toString(), tile);
			}
		}
		return tile;
	}

	protected abstract Drawable loadMapTile(MapTile pTile);

	public void clearTileCache() {
		mTileCache.clear();
	}

	public void setTileSource(final ITileSource pTileSource) {
		mTileSource = pTileSource;
		clearTileCache();
	}

	public ITileSource getTileSource() {
		return mTileSource;
	}
}
