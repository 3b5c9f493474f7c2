/*
 * Last-resort tile module for offline mode: for every requested tile between zooms 7 and 16 it
 * loads the same placeholder image from the osmdroid tiles folder, without using the network.
 * Requests run on the loader threads of MapTileModuleProviderBase, and each one reopens and
 * decodes the file.
 */
package net.torrenia.navi.tiles.modules;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.ExpirableBitmapDrawable;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OfflineDefaultTileProvider extends MapTileModuleProviderBase
{

	/**
	 * File name of the placeholder, looked up in the alpenkarte folder under the osmdroid tiles
	 * path.
	 */
	public static final String TILE_UNAVAILABLE = "alpenkarteOfflineDefaultTile.png";
	private static final Logger logger = LoggerFactory.getLogger(OfflineDefaultTileProvider.class);

	/**
	 * Constructor.
	 */
	public OfflineDefaultTileProvider()
	{
		// Two loader threads and up to ten pending requests, per the base class constructor.
		super(2, 10);
	}

	@Override
	public boolean getUsesDataConnection() {
		return false;
	}
	
	@Override
	protected String getName()
	{
		return null;
	}

	@Override
	protected String getThreadGroupName()
	{
		return null;
	}

	@Override
	protected Runnable getTileLoader()
	{
		return new TileLoader();
	}

	@Override
	public int getMinimumZoomLevel() {
		return 7;
	}

	@Override
	public int getMaximumZoomLevel() {
		return 16;
	}


	/**
	 * The placeholder does not depend on the map source, so a source change is ignored.
	 */
	@Override
	public void setTileSource(final ITileSource aTileSource)
	{
		// do nothing
	}

	private class TileLoader extends MapTileModuleProviderBase.TileLoader{


		@Override
		public Drawable loadTile(final MapTileRequestState aState)
				throws CantContinueException {

			FileInputStream aFileInputStream = null;

			logger.debug("LOAD DEFAULT Tile");

			// The path ignores aState, so every tile gets the same image.
			final String myPath =  OpenStreetMapTileProviderConstants.OSMDROID_PATH + "/tiles/"+ResourceProxy.string.alpenkarte+"/"+TILE_UNAVAILABLE;

			File file = new File(myPath);

			try {
				aFileInputStream = new FileInputStream(file);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				// A missing placeholder file yields null instead of an image.
				return null;
			}

			try {
				final Bitmap bitmap = BitmapFactory.decodeStream(aFileInputStream);
				if (bitmap != null) {
					return new ExpirableBitmapDrawable(bitmap);
				}
				return null;
			} catch (final OutOfMemoryError e) {
				logger.error("OutOfMemoryError loading bitmap");
				// Asks for garbage collection, then stops this module's work by throwing
				// CantContinueException.
				System.gc();
				throw new CantContinueException(e);		
			} finally {
				try {
					aFileInputStream.close();
				} catch (IOException e) {
				}
			}
		}
	}



}
