/*
 * Robolectric tests of the map screen ShowMap. Each test builds the activity, reads the MapView
 * with id mapview and checks its centre, zoom, tile colours, overlays and the dialogs that taps
 * open. Tiles come from files that serverHolds places on the test server, and published map clicks
 * are read back from the ClickStream topic. setUp calls runTasksInline, clears the map folder and
 * runs Start once before any map opens. OfflineMapsTest reuses the static helpers saveRoute and
 * saveMarker.
 */
package net.torrenia.navi;

import static net.torrenia.navi.TestSupport.awaitMessage;
import static net.torrenia.navi.TestSupport.colour;
import static net.torrenia.navi.TestSupport.idle;
import static net.torrenia.navi.TestSupport.png;
import static net.torrenia.navi.TestSupport.serverHolds;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pelbetor.navi.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.torrenia.navi.beans.Coordinate;
import net.torrenia.navi.location.UsageStatisticsOverlay;
import net.torrenia.navi.options.GeneralOptions;
import net.torrenia.navi.overlay.RecordingOverlay;
import net.torrenia.navi.overlay.RouteOverlay;
import net.torrenia.navi.storage.MarkerDAO;
import net.torrenia.navi.storage.RecorderDAO;
import net.torrenia.navi.storage.RoutesDAO;
import net.torrenia.navi.views.SummerTorreniaOnlineView;
import net.torrenia.navi.views.SummerTorreniaOnlineEnlargedView;

import org.fusesource.mqtt.client.BlockingConnection;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

	/**
	 * ARGB colour expected from a tile the server lacks at a zoom up to max_zoom, compared through
	 * TestSupport.colour.
	 */
	static final int ONLINE_PLACEHOLDER = 0xFFC8D8E8;
	/**
	 * Colour expected for a tile past max_zoom, checked at zoom 16 in
	 * placeholderTileDependsOnMaxZoom.
	 */
	static final int UNSUPPORTED_ZOOM = 0xFFF0B8C8;

	@Before
	public void setUp() throws Exception {
		TestSupport.runTasksInline();
		// Clears tiles left by earlier tests, so a cached file such as the one the first test
		// reads is made by the test that checks it.
		TestSupport.clearMapFolder();
		// the default tiles are in place, as after the first start
		Robolectric.buildActivity(Start.class).setup();
	}

	/**
	 * Every map test opens ShowMap this way, with the online extra set to true. The list in
	 * OfflineMapsTest instead passes false together with a map name.
	 */
	static ActivityController<ShowMap> online(Intent intent) {
		return Robolectric.buildActivity(ShowMap.class, intent.putExtra("online", true)).setup();
	}

	/**
	 * Has no position extras, so the map's centre comes from elsewhere: the configured start, or
	 * the place an earlier map was left, as mapReopensWhereItWasLeft shows.
	 */
	static Intent mapIntent() {
		return new Intent(RuntimeEnvironment.getApplication(), ShowMap.class);
	}

	static MapView map(ShowMap showMap) {
		return (MapView) showMap.findViewById(R.id.mapview);
	}

	/**
	 * The centre is held in microdegrees, so 47070000 / 1E6 gives 47.07. The tests compare with a
	 * tolerance of 1e-5 to allow for this rounding.
	 */
	static double lat(MapView map) {
		return map.getMapCenter().getLatitudeE6() / 1E6;
	}

	static double lon(MapView map) {
		return map.getMapCenter().getLongitudeE6() / 1E6;
	}

	@Test
	public void onlineMapOpensAtConfiguredCentreWithServerTilesAndPublishesTheOpening() throws Exception {
		// Only tile 12/2175/1439 is served and its neighbour 2176 is not, which is what the
		// placeholder check below relies on.
		serverHolds("tiles/osm_tiles/12/2175/1439.png", png(0xFF00A000));
		// Subscribes before the map opens, so the message the opening publishes can still be
		// received.
		BlockingConnection broker = TestSupport.subscribe("ClickStream");
		// Resets the send throttles, so the opening's click is not held back by a click an earlier
		// test sent.
		TestSupport.resetThrottles();
		// Taken before the map opens and passed to awaitMessage together with the expected lat.
		long opened = System.currentTimeMillis();

		MapView map = map(online(mapIntent()).get());

		// With no position extras the map opens at 47.07, 11.233 and zoom 12, and the published
		// message must repeat these values.
		assertEquals(47.07, lat(map), 1e-5);
		assertEquals(11.233, lon(map), 1e-5);
		assertEquals(12, map.getZoomLevel());
		assertEquals(0xFF00A000, colour(map.getTileProvider().getMapTile(new MapTile(12, 2175, 1439))));
		// Fetched tiles are written to tiles/alpenkarte/zoom/x/y.png under the osmdroid path.
		// StorageServiceProvider.clearSummerTilesCache empties that folder one zoom folder at a
		// time.
		File cached = new File(OpenStreetMapTileProviderConstants.OSMDROID_PATH, "tiles/alpenkarte/12/2175/1439.png");
		assertArrayEquals(png(0xFF00A000), Files.readAllBytes(cached.toPath()));
		assertEquals(ONLINE_PLACEHOLDER, colour(map.getTileProvider().getMapTile(new MapTile(12, 2176, 1439))));
		// Waits for a ClickStream message whose lat is 47.07, then checks the lon and zoom of that
		// same message.
		JSONObject click = awaitMessage(broker, "lat", 47.07, opened);
		assertEquals(11.233, click.getDouble("lon"), 1e-6);
		assertEquals(12, click.getInt("zoom"));
		broker.disconnect();
	}

	/** The online placeholder up to max_zoom, the unsupported-zoom tile past it, each file closed. */
	@Test
	public void placeholderTileDependsOnMaxZoom() {
		MapView map = map(online(mapIntent()).get());

		// Zoom 15 is within max_zoom (the summer source reports 15 in the next test), so a missing
		// tile there is the online placeholder. Zoom 16 gets the unsupported-zoom tile instead.
		assertEquals(ONLINE_PLACEHOLDER, colour(map.getTileProvider().getMapTile(new MapTile(15, 17406, 11516))));
		assertEquals(UNSUPPORTED_ZOOM, colour(map.getTileProvider().getMapTile(new MapTile(16, 34812, 23032))));
		// Forty requests past the maximum zoom must open fewer than 20 new files, so the
		// unsupported-zoom tile cannot keep a file open per request.
		long open = TestSupport.openFiles();
		for (int x = 0; x < 40; x++) {
			map.getTileProvider().getMapTile(new MapTile(16, x, 0));
		}
		assertTrue(TestSupport.openFiles() - open < 20);
	}

	/** A map view made in code has the configured tile source, as one from a layout has. */
	@Test
	public void mapViewsMadeInCodeUseTheConfiguredSource() {
		// Both views are made through their one-argument constructors, which pass null attributes.
		// Their tile providers must still be built from the settings.
		MapView summer = new SummerTorreniaOnlineView(RuntimeEnvironment.getApplication());
		MapView enlarged = new SummerTorreniaOnlineEnlargedView(RuntimeEnvironment.getApplication());

		assertEquals("alpenkarte", summer.getTileProvider().getTileSource().name());
		assertEquals(15, summer.getTileProvider().getTileSource().getMaximumZoomLevel());
		// The enlarged view reports 512 px tiles, twice the 256 px that the normal view shows in
		// the zoom test below.
		assertEquals(512, enlarged.getTileProvider().getTileSource().getTileSizePixels());
	}

	/** With the usage overlay, a drag publishes the map's centre and zoom, and moves the map. */
	@Test
	public void dragIsPublishedAndMovesTheMap() throws Exception {
		// Opening with lat and lon extras gives zoom 14, as mapCentredOnAPoint also shows, so the
		// published zoom here is 14.
		MapView map = map(online(mapIntent().putExtra("lat", 47.2).putExtra("lon", 11.4)).get());
		// The usage overlay is added by hand after the map has opened, ahead of the drag.
		map.getOverlays().add(new UsageStatisticsOverlay(map.getContext()));
		BlockingConnection broker = TestSupport.subscribe("ClickStream");
		TestSupport.resetThrottles();
		long since = System.currentTimeMillis();

		long now = SystemClock.uptimeMillis();
		// The finger goes from y 100 to y 200 within 50 ms. Dragging the content down brings land
		// further north into view, so the centre latitude must rise above 47.2.
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, 200, 0));

		assertTrue(lat(map) > 47.2);
		// Looks for a message with lat 47.2 and zoom 14, published after the subscription made
		// above.
		assertEquals(14, awaitMessage(broker, "lat", 47.2, since).getInt("zoom"));
		broker.disconnect();
	}

	@Test
	public void mapCentredOnAPoint() {
		Start start = Robolectric.buildActivity(Start.class).setup().get();
		// showOnlineMap only records the next activity to start; the test builds ShowMap itself
		// from the intent that Start recorded.
		start.showOnlineMap(new Coordinate(46.5, 10.5));

		MapView map = map(Robolectric.buildActivity(ShowMap.class, shadowOf(start).getNextStartedActivity()).setup().get());

		assertEquals(46.5, lat(map), 1e-5);
		assertEquals(10.5, lon(map), 1e-5);
		// A given point opens at zoom 14, two levels closer than the configured start at zoom 12.
		assertEquals(14, map.getZoomLevel());
	}

	@Test
	public void seasonSwitchChangesToWinterTilesAndBack() throws Exception {
		// The same tile address is served from both seasons' folders in different colours, so the
		// colour shows which source answered.
		serverHolds("tiles/osm_winter_tiles/12/2175/1439.png", png(0xFFFFFFFF));
		serverHolds("tiles/osm_tiles/12/2175/1439.png", png(0xFF00A000));
		ShowMap showMap = online(mapIntent()).get();
		ToggleButton season = (ToggleButton) showMap.getWindow().getDecorView().findViewById(R.id.seasonSwitch);

		// Checking the toggle shows the Winterkarte toast and swaps to the winter source;
		// unchecking it brings the summer source back.
		season.setChecked(true);
		assertEquals("Winterkarte", ShadowToast.getTextOfLatestToast());
		assertEquals(0xFFFFFFFF, colour(map(showMap).getTileProvider().getMapTile(new MapTile(12, 2175, 1439))));

		season.setChecked(false);
		assertEquals("Sommerkarte", ShadowToast.getTextOfLatestToast());
		assertEquals(0xFF00A000, colour(map(showMap).getTileProvider().getMapTile(new MapTile(12, 2175, 1439))));
	}

	@Test
	public void savedRoutesRecordingsAndMarkersAreDrawnAndTellTheirData() throws Exception {
		// The route has three points, and tapping the middle one, 47.07/11.263, must open this
		// route's data.
		saveRoute("{Id: 4711, Up: 850, Down: 840, Distance: 12,"
				+ " Route: [{lat: 47.06, lon: 11.26}, {lat: 47.07, lon: 11.263}, {lat: 47.08, lon: 11.27}]}");
		saveMarker("{Id: 12, Name: 'Glungezer Hütte', Lat: 47.07, Lon: 11.203}");
		// A single recorded point, expected to appear as the one RecordingOverlay.
		new RecorderDAO(RuntimeEnvironment.getApplication()).saveRecording(new GeoPoint(47.071, 11.234));

		ActivityController<ShowMap> screen = online(mapIntent());
		ShowMap showMap = screen.get();
		MapView map = map(showMap);

		assertEquals("Deine Touren sind in der Karte.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, map.getOverlays().stream().filter(o -> o instanceof RouteOverlay).count());
		assertEquals(1, map.getOverlays().stream().filter(o -> o instanceof RecordingOverlay).count());
		// Two icon overlays are expected for one saved marker and one route; the test does not
		// show which overlay holds what.
		assertEquals(2, map.getOverlays().stream().filter(o -> o instanceof ItemizedIconOverlay).count());

		tap(map, new GeoPoint(47.07, 11.263));
		String route = dialogText(showMap, R.id.geoInfoHeader) + "|" + dialogText(showMap, R.id.distance) + "|" + dialogText(showMap, R.id.altitudeUp)
				+ "|" + dialogText(showMap, R.id.altitudeDown) + "|" + dialogText(showMap, R.id.routeCode);
		// Each field is a label, two spaces, the value and a unit: Distance 12 becomes Distanz:
		// 12km, and Up 850 becomes Aufstieg:  850hm.
		assertEquals("Tour|Distanz:  12km|Aufstieg:  850hm|Abstieg:  840hm|Code:  4711", route);

		tap(map, new GeoPoint(47.07, 11.203));
		// For a marker, the distance field holds the marker's name instead.
		assertEquals("Wegpunkt|Glungezer Hütte|Code:  12",
				dialogText(showMap, R.id.geoInfoHeader) + "|" + dialogText(showMap, R.id.distance) + "|" + dialogText(showMap, R.id.routeCode));

		// turned with the dialog open: the dialog comes again, without its data
		screen.recreate();
		// Reads from screen.get(), the recreated activity, not from the showMap held before
		// recreate.
		assertEquals("", dialogText(screen.get(), R.id.distance));
	}

	/** The saved data is loaded in the background and goes onto the map on the UI thread. */
	@Test
	public void savedDataGoesOntoTheMapOnTheUiThread() throws Exception {
		saveRoute("{Id: 4711, Up: 850, Down: 840, Distance: 12, Route: [{lat: 47.06, lon: 11.26}, {lat: 47.08, lon: 11.27}]}");
		// Built but not yet set up, so the executor can be replaced before onCreate starts the
		// loading task.
		ActivityController<ShowMap> screen = Robolectric.buildActivity(ShowMap.class, mapIntent().putExtra("online", true));
		List<Integer> overlaysAfterLoading = new ArrayList<>();
		// Runs each task in full, then records the overlay count before the main looper has run
		// whatever the task posted back.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			task.run();
			overlaysAfterLoading.add(screen.get().mOsmv.getOverlays().size());
		});

		screen.setup();

		// One task ran and saw 0 overlays, so the background part adds nothing to the map by
		// itself.
		assertEquals(List.of(0), overlaysAfterLoading);
		// After setup the posted result has run, and the map has two overlays.
		assertEquals(2, map(screen.get()).getOverlays().size());
	}

	/**
	 * Opens, saves and closes in turn. The JSON uses the Id, Up, Down, Distance and Route keys as
	 * the tests write them.
	 */
	static void saveRoute(String json) throws Exception {
		RoutesDAO routes = new RoutesDAO(RuntimeEnvironment.getApplication());
		routes.open();
		routes.saveRoute(new JSONObject(json));
		routes.close();
	}

	/**
	 * Same open, save and close order; the marker JSON carries Id, Name, Lat and Lon.
	 */
	static void saveMarker(String json) throws Exception {
		MarkerDAO markers = new MarkerDAO(RuntimeEnvironment.getApplication());
		markers.open();
		markers.saveMarker(new JSONObject(json));
		markers.close();
	}

	static void tap(MapView map, GeoPoint point) {
		// Converts the geo point to map pixels, which become the coordinates of the down and up
		// events.
		android.graphics.Point p = map.getProjection().toMapPixels(point, null);
		long now = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
		// idle runs what the tap posted, such as showing the dialog, before the caller reads it.
		idle();
	}

	static String dialogText(ShowMap showMap, int id) {
		// Routes and markers share the tag routeMetaData. If no such dialog is shown, info is null
		// and the next line throws.
		DialogFragment info = (DialogFragment) showMap.getSupportFragmentManager().findFragmentByTag("routeMetaData");
		return ((TextView) info.getDialog().findViewById(id)).getText().toString();
	}

	@Test
	public void mapReopensWhereItWasLeft() {
		ActivityController<ShowMap> first = online(mapIntent());
		MapView map = map(first.get());
		// Moves the map to 47.2, 11.4 and zooms from 12 to 13, then leaves with back and destroys
		// the activity. The new ShowMap must restore these values from what the first one kept.
		map.getController().setCenter(new GeoPoint(47.2, 11.4));
		map.getController().zoomIn();
		first.get().onBackPressed();
		first.pause().stop().destroy();

		MapView again = map(online(mapIntent()).get());

		assertEquals(47.2, lat(again), 1e-5);
		assertEquals(11.4, lon(again), 1e-5);
		assertEquals(13, again.getZoomLevel());
	}

	@Test
	public void zoomPastTheLastLevelOpensTheEnlargedMapAndBack() throws Exception {
		// The route's middle point at 47.075, 11.24 is what the test taps on the enlarged map.
		saveRoute("{Id: 7, Up: 300, Down: 300, Distance: 4, Route: [{lat: 47.06, lon: 11.23}, {lat: 47.075, lon: 11.24}, {lat: 47.08, lon: 11.25}]}");
		Intent intent = mapIntent().putExtra("lat", 47.07).putExtra("lon", 11.233);
		ShowMap showMap = online(intent).get();
		map(showMap).getController().setZoom(16);

		MapView normal = map(showMap);
		// map() is read again after zoomIn because the activity puts a different MapView under the
		// same id.
		normal.getController().zoomIn();
		MapView enlarged = map(showMap);

		assertNotSame(normal, enlarged);
		assertEquals(17, enlarged.getZoomLevel());
		assertEquals(512, enlarged.getTileProvider().getTileSource().getTileSizePixels());
		// The enlarged view keeps the centre given by the intent.
		assertEquals(47.07, lat(enlarged), 1e-5);
		assertTrue(enlarged.getOverlays().stream().anyMatch(o -> o instanceof RouteOverlay));
		// the route's marker is attached again and still opens the route's data
		tap(enlarged, new GeoPoint(47.075, 11.24));
		assertEquals("Code:  7", dialogText(showMap, R.id.routeCode));

		// Zooming out from 17 gives another new view at 16 with 256 px tiles.
		enlarged.getController().zoomOut();
		MapView back = map(showMap);
		assertNotSame(enlarged, back);
		assertEquals(16, back.getZoomLevel());
		assertEquals(256, back.getTileProvider().getTileSource().getTileSizePixels());
	}

	@Test
	public void settingsFromTheMapMenu() {
		ShowMap showMap = online(mapIntent()).get();

		// The settings menu item must start GeneralOptions.
		shadowOf(showMap).clickMenuItem(R.id.action_settings);

		assertEquals(GeneralOptions.class.getName(), shadowOf(showMap).getNextStartedActivity().getComponent().getClassName());
	}
}
