/*
 * Assembles the ordered list of tile modules behind the map, and MapTileProviderArray asks those
 * modules in list order for each tile. Online, a tile is looked up in the local filesystem cache,
 * then downloaded, and finally replaced by a placeholder image. Offline, the summer flag picks
 * either the summer or the winter archive module, followed by an offline placeholder. The summer
 * flag has no effect when online is true.
 */
package net.torrenia.navi.tiles;

import android.content.Context;

import net.torrenia.navi.tiles.modules.OfflineDefaultTileProvider;
import net.torrenia.navi.tiles.modules.OnlineDefaultTileProvider;

import org.osmdroid.tileprovider.IMapTileProviderCallback;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.INetworkAvailablityCheck;
import org.osmdroid.tileprovider.modules.MapTileDownloader;
import org.osmdroid.tileprovider.modules.MapTileFilesystemProvider;
import org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck;
import org.osmdroid.tileprovider.modules.TileWriter;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;

/**
 * Dieser TilesProvider stellt Kacheln für die Alpenkarte bereit.
 * 
 * Bestehende Provider werden mit custom Provider erweitert. 
 */
public class GeneralTilesProvider extends MapTileProviderArray implements IMapTileProviderCallback{

	public GeneralTilesProvider( Context pContext){
		// Uses osmdroid's default tile source in online summer mode.
		this(pContext, TileSourceFactory.DEFAULT_TILE_SOURCE, true, true);
	}
	
	public GeneralTilesProvider(Context pContext, final ITileSource pTileSource, boolean online, boolean summer) {
		this(new SimpleRegisterReceiver(pContext), new NetworkAvailabliltyCheck(pContext),pTileSource, online, summer);
	}
	
	public GeneralTilesProvider(IRegisterReceiver pRegisterReceiver, INetworkAvailablityCheck aNetworkAvailablityCheck, final ITileSource pTileSource, boolean online, boolean summer) {
		// The superclass keeps the tile source and receiver; the modules added below go into its
		// inherited mTileProviderList.
		super(pTileSource, pRegisterReceiver);
		
		final TileWriter tileWriter = new TileWriter();

		if(online == true){
			final MapTileFilesystemProvider fileSystemProvider = new MapTileFilesystemProvider(pRegisterReceiver, pTileSource);
			mTileProviderList.add(fileSystemProvider);

			// The downloader fetches only when the network check allows it, and hands fetched
			// tiles to tileWriter for storing on disk.
			final MapTileDownloader downloaderProvider = new MapTileDownloader(pTileSource, tileWriter, aNetworkAvailablityCheck);
			mTileProviderList.add(downloaderProvider);

			final OnlineDefaultTileProvider defaultProvider = new OnlineDefaultTileProvider();
			mTileProviderList.add(defaultProvider);
		}else{

			if(summer == true)
			{			
				final SummerAlpenkarteArchiveTilesProvider summerArchiveProvider = new SummerAlpenkarteArchiveTilesProvider(pRegisterReceiver, pTileSource);
				mTileProviderList.add(summerArchiveProvider);		
			}
			else
			{
				final WinterAlpenkarteArchiveTilesProvider winterArchiveProvider = new WinterAlpenkarteArchiveTilesProvider(pRegisterReceiver, pTileSource);
				mTileProviderList.add(winterArchiveProvider);			

			}
			// Added last, so it is asked only for tiles the archive module before it could not
			// supply.
			final OfflineDefaultTileProvider defaultProvider = new OfflineDefaultTileProvider();
			mTileProviderList.add(defaultProvider);
		}

	}

}
