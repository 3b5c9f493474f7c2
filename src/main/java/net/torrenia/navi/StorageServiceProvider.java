package net.torrenia.navi;

import java.io.File;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;

/**
 * Knows the folders of the map tiles and archives on the external storage.
 */
public class StorageServiceProvider
{
	private static final String TILES_PATH = OpenStreetMapTileProviderConstants.OSMDROID_PATH + "/tiles/";
	private static final String ARCHIVES_PATH = OpenStreetMapTileProviderConstants.OSMDROID_PATH + "/archives/" + ResourceProxy.string.alpenkarte + "/";

	/**
	 * Makes the folder of the default tiles and the summer and winter archive folders.
	 */
	public void createAlpenkarteMapPath()
	{
		new File(TILES_PATH + ResourceProxy.string.alpenkarte).mkdirs();
		new File(getAlpenkarteArchivePathWinter()).mkdirs();
	}

	public String getAlpenkarteArchivePathSummer()
	{
		return ARCHIVES_PATH;
	}

	public String getAlpenkarteArchivePathWinter()
	{
		return ARCHIVES_PATH + "winter/";
	}

	public void clearSummerTilesCache()
	{
		clearTilesCache("alpenkarte");
	}

	public void clearWinterTilesCache()
	{
		clearTilesCache("skitourenkarte");
	}

	/**
	 * Cached tiles lie in one folder a zoom level; the default tiles lie in the source's folder
	 * itself and stay.
	 */
	private void clearTilesCache(String pathBase)
	{
		File[] zoomFolders = new File(TILES_PATH + pathBase).listFiles();
		if (zoomFolders == null)
			return;
		for (File f : zoomFolders)
		{
			if (f.isDirectory())
			{
				delete(f);
			}
		}
	}

	private void delete(File f)
	{
		File[] children = f.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				delete(child);
			}
		}
		f.delete();
	}
}
