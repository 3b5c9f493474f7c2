/*
 * Online tile source for the summer map: it builds each tile URL as base URL, zoom, x and y plus
 * the image ending, and keeps an integer style that can be set from a number or from text.
 */
package net.torrenia.navi.tiles;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.IStyledTileSource;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * Alpenkarten Summer TileProvider
 */
public class SummerAlpenkarteOnlineTilesProvider extends OnlineTileSourceBase implements IStyledTileSource<Integer>{

	/* Fields **************************************************************************************************** */
	private static final Logger logger = LoggerFactory.getLogger(SummerAlpenkarteOnlineTilesProvider.class);

	/**
	 * Style starts at 1 and is replaced only by the setters below.
	 */
	private Integer mStyle = Integer.valueOf(1);   

	/* Constructors ********************************************************************************************** */
	public SummerAlpenkarteOnlineTilesProvider(int pZoomMinLevel, int pZoomMaxLevel, boolean enlarged) {
		// Enlarged tiles are declared as 512 pixels wide, normal ones as 256; the file ending is
		// .png.
		super("alpenkarte", ResourceProxy.string.alpenkarte, pZoomMinLevel, pZoomMaxLevel, enlarged ? 512 : 256, ".png", "http://tiles.maphost.example/osm_tiles/");
	}

	/* Functions ************************************************************************************************* */
	@Override
	public String pathBase() {
		return "alpenkarte";
	}

	@Override
	public String getTileURLString(MapTile pTile) {
		    StringBuffer buff = new StringBuffer();
			// For zoom 12, x 2170 and y 1420 this yields the base URL followed by
			// 12/2170/1420.png.
			buff.append(getBaseUrl()).append(pTile.getZoomLevel()).append("/").append(pTile.getX()).append("/").append(pTile.getY()).append(mImageFilenameEnding);
			return buff.toString(); 
	}

	@Override
	public void setStyle(Integer pStyle) {
		this.mStyle = pStyle;
	}

	@Override
	public void setStyle(String pStyle) {
		try {
			// Text that is not a whole number, such as "high", leaves the previous style unchanged
			// and only logs a warning.
			this.mStyle = Integer.parseInt(pStyle);
		} catch (NumberFormatException e) {
			logger.warn("Error setting integer style: " + pStyle);
		}
	}

	@Override
	public Integer getStyle() {
		return mStyle;
	}

	/* Basic functions ******************************************************************************************* */
	@Override
	protected String getBaseUrl() {
		
		return "http://tiles.maphost.example/osm_tiles/";
		
	}

}
