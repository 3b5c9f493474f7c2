/*
 * Robolectric tests of the map screen's positioning toggle. setUp runs background tasks inline,
 * clears the map folder, starts Start once, then opens the online map and switches on the shadow
 * GPS provider. Each test flips the toggle button and feeds fixes through the shadow location
 * manager. It then checks the location overlay, the map centre, the points stored by RecorderDAO,
 * the news preference and the messages seen on the MQTT broker. Each fix's age is set relative to
 * now, and that age decides which rule in ShowMap a fix meets.
 */
package net.torrenia.navi;

import static android.location.LocationManager.GPS_PROVIDER;
import static net.torrenia.navi.MapTest.lat;
import static net.torrenia.navi.MapTest.lon;
import static net.torrenia.navi.MapTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ToggleButton;

import com.pelbetor.navi.R;

import java.util.List;

import net.torrenia.navi.beans.Coordinate;
import net.torrenia.navi.overlay.RecordingOverlay;
import net.torrenia.navi.overlay.TorreniaLocationOverlay;
import net.torrenia.navi.storage.RecorderDAO;

import org.fusesource.mqtt.client.BlockingConnection;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class PositioningTest {

	/** About 12 m of latitude. */
	static final double TWELVE_METRES = 0.00011;

	/**
	 * The controller is kept so a test can drive the lifecycle itself, as
	 * leavingTheMapStopsTheUpdates does when it destroys the screen.
	 */
	ActivityController<ShowMap> screen;
	ShowMap showMap;
	ShadowLocationManager gps;

	@Before
	public void setUp() {
		TestSupport.runTasksInline();
		TestSupport.clearMapFolder();
		// Start is set up first, so its first-run work (copying the default tiles, as StartTest
		// checks) has finished before the map opens.
		Robolectric.buildActivity(Start.class).setup();
		screen = MapTest.online(MapTest.mapIntent());
		showMap = screen.get();
		gps = shadowOf((LocationManager) showMap.getSystemService(Context.LOCATION_SERVICE));
		// The provider starts out enabled; gpsOffAsksToTurnItOn switches it off again before it
		// touches the toggle.
		gps.setProviderEnabled(GPS_PROVIDER, true);
	}

	/**
	 * The time is now minus ageMillis, so 0 gives a current fix and 121000 gives one 2 min 1 s
	 * old.
	 */
	static Location fix(double lat, double lon, long ageMillis) {
		Location location = new Location(GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(System.currentTimeMillis() - ageMillis);
		return location;
	}

	ToggleButton toggle() {
		return (ToggleButton) showMap.getWindow().getDecorView().findViewById(R.id.positionButton);
	}

	/**
	 * Returns the first location overlay, or null when none is left, which is what the test
	 * expects after positioning is switched off.
	 */
	TorreniaLocationOverlay locationOverlay() {
		for (Overlay overlay : map(showMap).getOverlays()) {
			if (overlay instanceof TorreniaLocationOverlay) {
				return (TorreniaLocationOverlay) overlay;
			}
		}
		return null;
	}

	/**
	 * Adds up the sizes of every track from getRecordings() with no day limit, so the result
	 * counts stored points, not tracks.
	 */
	static int recordedPoints() {
		return new RecorderDAO(RuntimeEnvironment.getApplication()).getRecordings().stream().mapToInt(List::size).sum();
	}

	/**
	 * The fix goes to every registered listener; idle then runs the posted work, so the assertions
	 * that follow see its effects.
	 */
	void deliver(Location fix) {
		gps.simulateLocation(fix);
		TestSupport.idle();
	}

	@Test
	public void gpsOffAsksToTurnItOn() {
		gps.setProviderEnabled(GPS_PROVIDER, false);

		toggle().setChecked(true);

		// Without a provider the toggle must spring back to unchecked.
		assertFalse(toggle().isChecked());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Du musst zunächst den GPS Empfaenger aktivieren", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(showMap).getNextStartedActivity().getAction());
	}

	@Test
	public void gpsOnRegistersShowsRecordsAndPublishesTheFixes() throws Exception {
		TestSupport.serverHolds("news.txt", "Neue Touren im Karwendel".getBytes());
		// 30 s old, so it is recent enough to be used as the starting position, unlike the 121 s
		// fix in the next test.
		gps.setLastKnownLocation(GPS_PROVIDER, fix(47.1, 11.3, 30000));
		// The subscription is made before the toggle, so the fix published after it cannot be
		// missed.
		BlockingConnection broker = TestSupport.subscribe("MobileLocation");
		TestSupport.resetThrottles();

		toggle().setChecked(true);

		assertEquals(47.1, locationOverlay().getMyLocation().getLatitudeE6() / 1E6, 1e-6);
		assertEquals(47.1, lat(map(showMap)), 1e-6);
		String news = "NONE";
		// The news arrives on another thread, so the preference is polled up to 100 times, 100 ms
		// apart, until it leaves the default value.
		for (int tries = 0; tries < 100 && news.equals("NONE"); tries++) {
			Thread.sleep(100);
			news = PreferenceManager.getDefaultSharedPreferences(showMap).getString("NEWS", "NONE");
		}
		assertEquals("Neue Touren im Karwendel", news);
		assertEquals("47.1", TestSupport.lastReceived("mobileRegistration").get("lat"));

		// 5 × 0.00011° is about 60 m north of the start, and the fix is current, far enough to be
		// kept.
		deliver(fix(47.1 + 5 * TWELVE_METRES, 11.3, 0));

		assertEquals(1, recordedPoints());
		RecordingOverlay track = (RecordingOverlay) map(showMap).getOverlays().stream().filter(o -> o instanceof RecordingOverlay).findFirst().get();
		// The track draws two points while the store holds one, so the starting fix is drawn but
		// not recorded.
		assertEquals(2, track.getPoints().size());
		assertEquals(11.3, TestSupport.awaitMessage(broker, "lat", 47.1 + 5 * TWELVE_METRES, 0).getDouble("lon"), 1e-6);
		broker.disconnect();

		toggle().setChecked(false);
		assertTrue(gps.getLocationUpdateListeners().isEmpty());
		assertEquals(null, locationOverlay());
	}

	/**
	 * A last fix older than two minutes: the map centre is marked, nothing is registered, and the
	 * new map keeps the saved route's marker.
	 */
	@Test
	public void gpsOnWithAnOldFixMarksTheMapCentre() throws Exception {
		MapTest.saveRoute("{Id: 7, Up: 300, Down: 300, Distance: 4, Route: [{lat: 47.06, lon: 11.23}, {lat: 47.075, lon: 11.24}, {lat: 47.08, lon: 11.25}]}");
		setUp();
		int registrations = TestSupport.received("mobileRegistration").size();
		// 121000 ms is just over two minutes, so this fix counts as too old.
		gps.setLastKnownLocation(GPS_PROVIDER, fix(47.1, 11.3, 121000));

		toggle().setChecked(true);

		MapTest.tap(map(showMap), new GeoPoint(47.075, 11.24));
		assertEquals("Code:  7", MapTest.dialogText(showMap, R.id.routeCode));

		GeoPoint marked = locationOverlay().getMyLocation();
		assertEquals(47.07, marked.getLatitudeE6() / 1E6, 1e-5);
		assertEquals(11.233, marked.getLongitudeE6() / 1E6, 1e-5);
		// Gives any background registration time to arrive before the test checks that none did.
		Thread.sleep(500);
		assertEquals(registrations, TestSupport.received("mobileRegistration").size());
		assertEquals(0, recordedPoints());
	}

	/** Leaving the map with positioning on stops the updates. */
	@Test
	public void leavingTheMapStopsTheUpdates() {
		toggle().setChecked(true);
		assertFalse(gps.getLocationUpdateListeners().isEmpty());

		screen.pause().stop().destroy();

		assertTrue(gps.getLocationUpdateListeners().isEmpty());
	}

	/**
	 * A fix is kept when it moved 10 m and the last kept one is older than 10 s, or when the last
	 * kept one is older than 60 s.
	 */
	@Test
	public void fixesAreKeptByDistanceAndAgeOrAfterTheGuaranteeTime() {
		gps.setLastKnownLocation(GPS_PROVIDER, fix(47.1, 11.3, 11000));
		toggle().setChecked(true);
		MapView map = map(showMap);

		// About 12 m from the start, which was 11 s old, so the fix is kept even though its own
		// time is 61 s ago.
		deliver(fix(47.1 + TWELVE_METRES, 11.3, 61000));
		assertEquals(1, recordedPoints());
		// No movement, but the last kept fix is 61 s old, past 60 s, so this fix is kept too.
		deliver(fix(47.1 + TWELVE_METRES, 11.3, 30000));
		assertEquals(2, recordedPoints());
		// Only 0.4 × 12 ≈ 5 m from the last kept fix, which is 30 s old, so it is dropped.
		deliver(fix(47.1 + 1.4 * TWELVE_METRES, 11.3, 0));
		assertEquals(2, recordedPoints());
		// 12 m from the last kept fix, which is 30 s old, so it is kept and the map follows it.
		deliver(fix(47.1 + 2 * TWELVE_METRES, 11.3, 0));
		assertEquals(3, recordedPoints());
		assertEquals(47.1 + 2 * TWELVE_METRES, lat(map), 1e-6);
		// 12 m further, but the last kept fix is only 0 s old, under 10 s, so it is dropped.
		deliver(fix(47.1 + 3 * TWELVE_METRES, 11.3, 0));
		assertEquals(3, recordedPoints());
		assertEquals(11.3, lon(map), 1e-6);

		// One degree of latitude at the same longitude is 111177 m, give or take 1 m.
		assertEquals(111177, ShowMap.getDistanceInMeters(new Coordinate(47, 11), new Coordinate(48, 11)), 1);
		// A null first coordinate gives a distance of 0 instead of failing.
		assertEquals(0, ShowMap.getDistanceInMeters(null, new Coordinate(48, 11)), 0);
	}
}
