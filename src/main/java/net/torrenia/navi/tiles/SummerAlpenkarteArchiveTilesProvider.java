/*
 * Tile module that serves summer map tiles from archive files found in a fixed folder on external
 * storage.
 */
package net.torrenia.navi.tiles;

import java.io.File;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.tileprovider.modules.ArchiveFileFactory;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider;
import org.osmdroid.tileprovider.tilesource.ITileSource;

public class SummerAlpenkarteArchiveTilesProvider extends MapTileFileArchiveProvider
{

	public SummerAlpenkarteArchiveTilesProvider(IRegisterReceiver pRegisterReceiver, ITileSource pTileSource, IArchiveFile[] pArchives)
	{
		super(pRegisterReceiver, pTileSource, pArchives);
	}

	public SummerAlpenkarteArchiveTilesProvider(IRegisterReceiver pRegisterReceiver, ITileSource pTileSource)
	{
		this(pRegisterReceiver, pTileSource, null);
	}
	
	

	@Override
	protected void findArchiveFiles()
	{
		// Rebuilds the list from scratch, so an early return below leaves the module with no
		// archives.
		mArchiveFiles.clear();

		if (!getSdCardAvailable())
			return;
		File[] files = new File(
				OpenStreetMapTileProviderConstants.OSMDROID_PATH + "/archives/" +ResourceProxy.string.alpenkarte).listFiles();
		// listFiles gives null when the folder is missing or unreadable, which is treated like an
		// empty folder.
		if (files == null)
			return;
		for (File f : files)
		{
			// Entries the factory cannot open as an archive come back null and are skipped.
			final IArchiveFile archiveFile = ArchiveFileFactory.getArchiveFile(f);
			if (archiveFile != null)
			{
				mArchiveFiles.add(archiveFile);
			}
		}
	}
}
