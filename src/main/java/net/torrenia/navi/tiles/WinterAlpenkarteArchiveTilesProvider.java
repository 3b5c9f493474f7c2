/*
 * Tile module that serves winter map tiles from archive files in the winter subfolder of the
 * alpenkarte archive folder.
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

public class WinterAlpenkarteArchiveTilesProvider extends MapTileFileArchiveProvider
{

	public WinterAlpenkarteArchiveTilesProvider(IRegisterReceiver pRegisterReceiver, ITileSource pTileSource, IArchiveFile[] pArchives)
	{
		super(pRegisterReceiver, pTileSource, pArchives);
	}

	public WinterAlpenkarteArchiveTilesProvider(IRegisterReceiver pRegisterReceiver, ITileSource pTileSource)
	{
		this(pRegisterReceiver, pTileSource, null);
	}
	
	

	@Override
	protected void findArchiveFiles()
	{
		// Rebuilds the list from scratch, so each early return below leaves the module with no
		// archives.
		mArchiveFiles.clear();

		if (!getSdCardAvailable())
			return;
		File[] files = new File(
				OpenStreetMapTileProviderConstants.OSMDROID_PATH + "/archives/" +ResourceProxy.string.alpenkarte+"/winter").listFiles();
		// A missing or unreadable folder makes listFiles return null, handled like an empty
		// folder.
		if (files == null)
			return;
		for (File f : files)
		{
			// Entries the factory cannot open as an archive come back null and are left out of the
			// list.
			final IArchiveFile archiveFile = ArchiveFileFactory.getArchiveFile(f);
			if (archiveFile != null)
			{
				mArchiveFiles.add(archiveFile);
			}
		}
	}
}
