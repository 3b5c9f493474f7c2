/*
 * Online tile source registered under the name skitourenkarte; it builds tile URLs from its own
 * winter base URL in zoom/x/y order and keeps an integer style that can be set from a number or
 * from text.
 */
package net.torrenia.navi.tiles;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.IStyledTileSource;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * Alpenkarten Winter TileProvider
 */
public class WinterAlpenkarteOnlineTilesProvider extends OnlineTileSourceBase implements IStyledTileSource<Integer>{

	/* Fields **************************************************************************************************** */
	private static final Logger logger = LoggerFactory.getLogger(WinterAlpenkarteOnlineTilesProvider.class);

	/**
	 * Starts at 1 and is changed only through the setters.
	 */
	private Integer mStyle = Integer.valueOf(1);   

	/* Constructors ********************************************************************************************** */
	public WinterAlpenkarteOnlineTilesProvider(int pZoomMinLevel, int pZoomMaxLevel, boolean enlarged) {
		// Tile size is 512 pixels when enlarged and 256 otherwise, with .png as the file ending.
		super("skitourenkarte", ResourceProxy.string.skitourenkarte, pZoomMinLevel, pZoomMaxLevel, enlarged ? 512 : 256, ".png", "http://tiles.maphost.example/osm_winter_tiles/");
	}

	/* Functions ************************************************************************************************* */
	@Override
	public String pathBase() {
		return "skitourenkarte";
	}

	@Override
	public String getTileURLString(MapTile pTile) {

		StringBuffer buff = new StringBuffer();
		// Example: zoom 14, x 8700 and y 5750 give the winter base URL followed by
		// 14/8700/5750.png.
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
			// A value like "2" sets style 2; unparsable text keeps the old style and is only
			// logged.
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

		return "http://tiles.maphost.example/osm_winter_tiles/";

	}

}
