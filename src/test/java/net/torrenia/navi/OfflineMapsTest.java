/*
 * Tests of the offline map list OfflineMapOptions, of opening ShowMap on an archive, and of
 * clearing the summer tile cache. archive writes a SQLite tile database and a properties file into
 * the summer or winter archive folder. The list is read row by row, and a row click yields the
 * intent the list started.
 */
package net.torrenia.navi;

import static net.torrenia.navi.TestSupport.colour;
import static net.torrenia.navi.TestSupport.png;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants.OSMDROID_PATH;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.pelbetor.navi.R;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.torrenia.navi.overlay.RouteOverlay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OfflineMapsTest {

	/**
	 * StorageServiceProvider's winter archive path is its summer path plus winter/, and these two
	 * folders follow that layout.
	 */
	static final File SUMMER = new File(OSMDROID_PATH, "archives/alpenkarte");
	static final File WINTER = new File(SUMMER, "winter");

	@Before
	public void setUp() {
		TestSupport.runTasksInline();
		TestSupport.clearMapFolder();
		// the first start makes the folders and copies the default tiles
		Robolectric.buildActivity(Start.class).setup();
	}

	/** An RMaps archive (its file named as the list shows it) with its properties. */
	static void archive(File folder, String name, boolean complete, int colour, int[]... tiles) throws IOException {
		// The database file takes the upper-cased name, so ortler becomes ORTLER.sqlite, which is
		// the form the list shows.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(folder, name.toUpperCase() + ".sqlite"), null);
		db.execSQL("CREATE TABLE tiles (x int, y int, z int, s int, image blob, PRIMARY KEY (x, y, z, s))");
		for (int[] tile : tiles) {
			// Each tile array is zoom, x, y. The z column stores 17 minus the zoom, so zoom 10 is
			// written as 7 and zoom 12 as 5; s is always 0.
			db.execSQL("INSERT INTO tiles VALUES (?, ?, ?, 0, ?)", new Object[] { tile[1], tile[2], 17 - tile[0], png(colour) });
		}
		db.close();
		// The properties file keeps the lower-case name and holds complete=true or complete=false,
		// which decides whether the list shows the archive.
		Files.write(new File(folder, name + ".properties").toPath(), ("complete=" + complete + "\n").getBytes());
	}

	static List<String> rows(OfflineMapOptions options) {
		ListAdapter adapter = ((ListView) options.findViewById(R.id.offlineOptionsList)).getAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			rows.add((String) adapter.getItem(i));
		}
		return rows;
	}

	static Intent click(OfflineMapOptions options, int row) {
		ListView list = (ListView) options.findViewById(R.id.offlineOptionsList);
		// Clicks with a null view, passing the row index as both position and id.
		list.performItemClick(null, row, row);
		// Returns the intent the click started, or null if it started none.
		return shadowOf(options).getNextStartedActivity();
	}

	@Test
	public void listShowsCompleteArchivesOfTheSeasonAndTheStore() throws Exception {
		// Two summer archives, only one of them complete, plus one complete winter archive.
		archive(SUMMER, "ortler", true, 0xFF00A000, new int[] { 10, 543, 359 });
		archive(SUMMER, "stubai", false, 0xFF00A000, new int[] { 10, 543, 359 });
		archive(WINTER, "arlberg", true, 0xFFFFFFFF, new int[] { 10, 543, 359 });
		OfflineMapOptions options = Robolectric.buildActivity(OfflineMapOptions.class).setup().get();

		// Row 0 is the store entry. The incomplete stubai archive and the winter archive are left
		// out.
		assertEquals(List.of("- Offline Karten kaufen -", "ORTLER"), rows(options));
		assertEquals("market://search?q=trailmap", click(options, 0).getDataString());

		((Switch) options.getWindow().getDecorView().findViewById(R.id.seasonSwitch)).setChecked(true);
		// idle lets the list rebuild after the switch before its rows are read.
		TestSupport.idle();
		assertEquals(List.of("- Offline Karten kaufen -", "ARLBERG"), rows(options));
		// With the switch on, the store entry searches with the winter query.
		assertEquals("market://search?q=torrenia%20winter", click(options, 0).getDataString());

		// no market app: the store's web page
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		String web = "http://play.google.com/store/search?q=torrenia%20winter";
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
		assertEquals(web, click(options, 0).getDataString());
	}

	/** With no complete archive, and with no archive folder at all. */
	@Test
	public void noCompleteArchiveShowsTheNoMapsToast() {
		// Run 0 has the folders from setUp but no archives. Run 1 comes after the summer folder,
		// with the winter folder inside it, has been deleted.
		for (int run = 0; run < 2; run++) {
			ShadowToast.reset();
			OfflineMapOptions options = Robolectric.buildActivity(OfflineMapOptions.class).setup().get();

			assertEquals(List.of("- Offline Karten kaufen -"), rows(options));
			// The toast has its own view, and the text is read from that view's first child.
			TextView text = (TextView) ((android.view.ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0);
			assertEquals("Du hast noch keine Offline Karten.", text.getText().toString());
			TestSupport.delete(SUMMER);
		}
	}

	@Test
	public void offlineMapOpensCentredOnItsArchiveAndShowsItsTilesAndSavedData() throws Exception {
		// External storage is reported as mounted for the archive to be opened.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MapTest.saveRoute("{Id: 7, Up: 300, Down: 300, Distance: 4, Route: [{lat: 46.5, lon: 10.5}, {lat: 46.52, lon: 10.56}]}");
		MapTest.saveMarker("{Id: 12, Name: 'Payer Hütte', Lat: 46.52, Lon: 10.57}");
		// Two zoom 10 tiles side by side, x 543 and 544 in row 359, plus one zoom 12 tile that is
		// checked by colour below.
		archive(SUMMER, "ortler-sued", true, 0xFF00A000, new int[] { 10, 543, 359 }, new int[] { 10, 544, 359 }, new int[] { 12, 2175, 1439 });
		OfflineMapOptions options = Robolectric.buildActivity(OfflineMapOptions.class).setup().get();
		// Row 1 is the archive, since row 0 is the store entry.
		Intent intent = click(options, 1);
		assertEquals("ORTLER-SUED", intent.getStringExtra("mapName"));
		// The default given here is true, so a false result shows the extra was set to false
		// explicitly.
		assertFalse(intent.getBooleanExtra("online", true));

		ShowMap showMap = Robolectric.buildActivity(ShowMap.class, intent).setup().get();
		MapView map = (MapView) showMap.findViewById(R.id.mapview);

		// the middle of the archive's one row of two tiles at zoom 10
		assertEquals((ShowMap.tile2lat(359, 10) + ShowMap.tile2lat(360, 10)) / 2, map.getMapCenter().getLatitudeE6() / 1E6, 1e-5);
		assertEquals(ShowMap.tile2lon(544, 10), map.getMapCenter().getLongitudeE6() / 1E6, 1e-5);
		// The map opens at zoom 12, although the centre comes from the zoom 10 tiles.
		assertEquals(12, map.getZoomLevel());
		assertEquals(0xFF00A000, colour(map.getTileProvider().getMapTile(new MapTile(12, 2175, 1439))));
		// Tile 2176 is not in the archive, so it gets a placeholder colour different from
		// MapTest's online one.
		assertEquals(0xFFE8DCB0, colour(map.getTileProvider().getMapTile(new MapTile(12, 2176, 1439))));
		assertEquals(1, map.getOverlays().stream().filter(o -> o instanceof RouteOverlay).count());
		assertEquals(2, map.getOverlays().stream().filter(o -> o instanceof ItemizedIconOverlay).count());
		// Forty lookups of missing tiles must open fewer than 20 new files.
		long open = TestSupport.openFiles();
		for (int x = 0; x < 40; x++) {
			map.getTileProvider().getMapTile(new MapTile(12, 3000 + x, 1439));
		}
		assertTrue(TestSupport.openFiles() - open < 20);
	}

	/** Leaving an offline map before it is built. */
	@Test
	public void offlineMapLeftWhileItLoads() throws Exception {
		archive(SUMMER, "ortler", true, 0xFF00A000, new int[] { 10, 543, 359 });
		Intent intent = click(Robolectric.buildActivity(OfflineMapOptions.class).setup().get(), 1);
		// This executor drops every task, so the map's loading never finishes while the activity
		// is left.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });

		ActivityController<ShowMap> screen = Robolectric.buildActivity(ShowMap.class, intent).setup();
		screen.get().onBackPressed();
		screen.pause().stop().destroy();

		// The map view field is still null after the activity is destroyed.
		assertEquals(null, screen.get().mOsmv);
	}

	@Test
	public void clearingTheSummerCacheKeepsTheDefaultTiles() throws Exception {
		// One cached tile in each season's cache; skitourenkarte is the folder that
		// clearWinterTilesCache empties.
		File cached = new File(OSMDROID_PATH, "tiles/alpenkarte/12/2175/1439.png");
		File winter = new File(OSMDROID_PATH, "tiles/skitourenkarte/12/2175/1439.png");
		for (File tile : new File[] { cached, winter }) {
			tile.getParentFile().mkdirs();
			Files.write(tile.toPath(), png(0xFF00A000));
		}

		// Deletes each directory directly under tiles/alpenkarte, here zoom folder 12, and keeps
		// the files lying directly in that folder.
		new StorageServiceProvider().clearSummerTilesCache();

		assertFalse(new File(OSMDROID_PATH, "tiles/alpenkarte/12").exists());
		// This default tile comes from the Start run in setUp and must survive the clearing.
		assertTrue(new File(OSMDROID_PATH, "tiles/alpenkarte/alpenkarteOnlineDefaultTile.png").exists());
		assertTrue(winter.exists());
	}
}
