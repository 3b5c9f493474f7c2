/* Stand-in for the osmdroid map library (a modified build that no registry serves): only the members this app calls. */
package org.osmdroid.tileprovider.modules;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import java.io.InputStream;

import org.osmdroid.tileprovider.ExpirableBitmapDrawable;
import org.osmdroid.tileprovider.tilesource.ITileSource;

/** A module that serves the tiles of its tile source within the source's zoom levels. */
abstract class TileSourceModuleBase extends MapTileModuleProviderBase {

	protected ITileSource mTileSource;

	TileSourceModuleBase(final ITileSource pTileSource) {
		super(1, 1);
		mTileSource = pTileSource;
	}

	@Override
	public boolean getUsesDataConnection() {
		return false;
	}

	@Override
	protected String getName() {
		return getClass().getSimpleName();
	}

	@Override
	protected String getThreadGroupName() {
		return getName();
	}

	@Override
	public int getMinimumZoomLevel() {
		return mTileSource.getMinimumZoomLevel();
	}

	@Override
	public int getMaximumZoomLevel() {
		return mTileSource.getMaximumZoomLevel();
	}

	@Override
	public void setTileSource(final ITileSource pTileSource) {
		mTileSource = pTileSource;
	}

	static Drawable toDrawable(final InputStream in) {
		final Bitmap bitmap = BitmapFactory.decodeStream(in);
		return bitmap == null ? null : new ExpirableBitmapDrawable(bitmap);
	}
}
