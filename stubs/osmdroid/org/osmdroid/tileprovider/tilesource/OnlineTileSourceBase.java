/* Stand-in for the osmdroid map library (a modified build that no registry serves): only the members this app calls. */
package org.osmdroid.tileprovider.tilesource;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;

public abstract class OnlineTileSourceBase implements ITileSource {

	private final String mName;
	private final int mMinimumZoomLevel;
	private final int mMaximumZoomLevel;
	private final int mTileSizePixels;
	private final String[] mBaseUrls;
	protected final String mImageFilenameEnding;

	public OnlineTileSourceBase(final String aName, final ResourceProxy.string aResourceId, final int aZoomMinLevel, final int aZoomMaxLevel,
			final int aTileSizePixels, final String aImageFilenameEnding, final String... aBaseUrl) {
		mName = aName;
		mMinimumZoomLevel = aZoomMinLevel;
		mMaximumZoomLevel = aZoomMaxLevel;
		mTileSizePixels = aTileSizePixels;
		mImageFilenameEnding = aImageFilenameEnding;
		mBaseUrls = aBaseUrl;
	}

	/** The address that the downloader fetches the tile from. */
	public abstract String getTileURLString(MapTile aTile);

	/**
	 * Only the first base address is ever used here, whereas osmdroid picks one at random for each
	 * tile.
	 */
	protected String getBaseUrl() {
		return mBaseUrls[0];
	}

	@Override
	public String name() {
		return mName;
	}

	@Override
	public String pathBase() {
		return mName;
	}

	@Override
	public String getTileRelativeFilenameString(final MapTile aTile) {
		return pathBase() + "/" + aTile + mImageFilenameEnding;
	}

	@Override
	public int getMinimumZoomLevel() {
		return mMinimumZoomLevel;
	}

	@Override
	public int getMaximumZoomLevel() {
		return mMaximumZoomLevel;
	}

	@Override
	public int getTileSizePixels() {
		return mTileSizePixels;
	}
}
