/*
 * Last-resort tile module for online mode, serving one of two placeholder images from the osmdroid
 * tiles folder without network use. Tiles at or below the configured max_zoom get the image for an
 * unavailable online tile, and the level just above it gets the unsupported-zoom image. The zoom
 * limit lives in a static field set by the constructor, so all instances share it and the loader
 * threads read it.
 */
package net.torrenia.navi.tiles.modules;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import net.torrenia.navi.util.Configuration;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.ExpirableBitmapDrawable;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnlineDefaultTileProvider extends MapTileModuleProviderBase
{

	public static final String ONLINE_TILE_UNAVAILABLE = "alpenkarteOnlineDefaultTile.png";
	public static final String TILE_UNSUPPORTED_ZOOMLEVEL = "alpenkarteUnsupportedZoomTile.png";
	/**
	 * Same file name as the placeholder in OfflineDefaultTileProvider.
	 */
	public static final String OFFLINE_TILE_UNAVAILABLE = "alpenkarteOfflineDefaultTile.png";
	
	private static final Logger logger = LoggerFactory.getLogger(OnlineDefaultTileProvider.class);
	private static Configuration config = Configuration.getInstance();
	/**
	 * Stays 0 until the first instance is built; each new instance overwrites it with the current
	 * setting.
	 */
	private static int maxZoom = 0; 
	

	/**
	 * Constructor.
	 * maxZoom is read from the max_zoom property of the configuration settings.
	 */
	public OnlineDefaultTileProvider()
	{
		super(2, 10);
		// A missing or non-numeric max_zoom makes parseInt throw NumberFormatException, so
		// construction fails.
		maxZoom = Integer.parseInt(config.getSettings().getProperty("max_zoom"));
	
	}

	@Override
	public boolean getUsesDataConnection() {
		// Placeholders are read from local storage, so the module works with no connection.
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
		// One above the configured max_zoom, the online source's last level, which gets the
		// unsupported-zoom image. The minimum is fixed at 7.
		return maxZoom + 1;
	}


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

			final int zoomLevel = aState.getMapTile().getZoomLevel();
			String myPath;
			// With max_zoom 15, a zoom 15 tile gets the online placeholder and a zoom 16 tile the
			// unsupported-zoom image; 16 is also the highest level this module reports.
			if( zoomLevel <= maxZoom ){
				myPath =  OpenStreetMapTileProviderConstants.OSMDROID_PATH + "/tiles/"+ResourceProxy.string.alpenkarte+"/"+ONLINE_TILE_UNAVAILABLE;			
			}else{
				myPath =  OpenStreetMapTileProviderConstants.OSMDROID_PATH + "/tiles/"+ResourceProxy.string.alpenkarte+"/"+TILE_UNSUPPORTED_ZOOMLEVEL;
			}

			File file = new File(myPath);

			try {
				aFileInputStream = new FileInputStream(file);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				// If the chosen image file is absent, the request returns null.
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
				System.gc();
				// After an OutOfMemoryError the loader requests garbage collection and throws
				// CantContinueException rather than returning a drawable.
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
