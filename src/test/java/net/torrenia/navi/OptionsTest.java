/*
 * Tests of the options screens: the GeneralOptions buttons, downloading routes and markers by code
 * or QR result, deleting stored data, and posting feedback and recordings to the test server.
 * Server answers are set up with serverHolds. Failures come from files made through serverFile,
 * which finally blocks remove again. What the server got is read with lastReceived and received,
 * and each action is followed by idle before the checks.
 */
package net.torrenia.navi;

import static net.torrenia.navi.TestSupport.idle;
import static net.torrenia.navi.TestSupport.lastReceived;
import static net.torrenia.navi.TestSupport.serverHolds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.pelbetor.navi.R;

import java.io.File;
import java.util.GregorianCalendar;
import java.util.Map;

import net.torrenia.navi.dialogs.DownloadChoice;
import net.torrenia.navi.dialogs.UploadRoutesDialog;
import net.torrenia.navi.options.AddRoutes;
import net.torrenia.navi.options.AddRoutesManually;
import net.torrenia.navi.options.DeleteData;
import net.torrenia.navi.options.GeneralOptions;
import net.torrenia.navi.options.SendFeedback;
import net.torrenia.navi.options.SendRoutes;
import net.torrenia.navi.storage.DatabaseStorageHelper;
import net.torrenia.navi.storage.MarkerDAO;
import net.torrenia.navi.storage.RecorderDAO;
import net.torrenia.navi.storage.RoutesDAO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

	/**
	 * Two points whose midpoint, 47.25 and 11.35, is where the map opens after this route is
	 * saved.
	 */
	static final String ROUTE = "{Id: 4711, Up: 850, Down: 840, Distance: 12, Route: [{lat: 47.2, lon: 11.3}, {lat: 47.3, lon: 11.4}]}";

	@Before
	public void setUp() {
		// Only tasks are made inline here; no map folder is involved.
		TestSupport.runTasksInline();
	}

	static Intent next(Activity activity) {
		// Takes the next started intent off Robolectric's list, or returns null if there is none,
		// so the same intent is never seen twice.
		return shadowOf(activity).getNextStartedActivity();
	}

	static String screen(Intent intent) {
		return intent.getComponent().getClassName();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Clicks the layout's button that shows this text, as a person would. */
	static void click(View root, String text) {
		// Walks the whole view tree and clicks every button whose text matches, idling after each.
		// If two buttons share the text, both are clicked.
		if (root instanceof Button && ((Button) root).getText().toString().equals(text)) {
			root.performClick();
			idle();
		} else if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				click(((ViewGroup) root).getChildAt(i), text);
			}
		}
	}

	static void click(Activity activity, String text) {
		click(activity.getWindow().getDecorView(), text);
	}

	static SQLiteDatabase database() {
		// A new helper on each call. The tests write the waypoint, route, marker and recording
		// tables and count their rows directly.
		return new DatabaseStorageHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
	}

	@Test
	public void optionsOpenTheMarketAndTheirScreens() {
		GeneralOptions options = Robolectric.buildActivity(GeneralOptions.class).setup().get();

		assertEquals("Touren laden \nTouren von trailmap.example per QR-Code oder Nummer", ((Button) options.findViewById(R.id.loadRouteButton)).getText().toString());
		// Each button starts its own screen, and next takes each intent off in turn, so every
		// check sees the intent from the click just before it.
		options.findViewById(R.id.buyMapButton).performClick();
		assertEquals("market://search?q=trailmap", next(options).getDataString());
		options.findViewById(R.id.loadRouteButton).performClick();
		assertEquals(AddRoutes.class.getName(), screen(next(options)));
		options.findViewById(R.id.sendRouteButton).performClick();
		assertEquals(SendRoutes.class.getName(), screen(next(options)));
		options.findViewById(R.id.purgeDataButton).performClick();
		assertEquals(DeleteData.class.getName(), screen(next(options)));
		options.findViewById(R.id.feedbackButton).performClick();
		assertEquals(SendFeedback.class.getName(), screen(next(options)));
	}

	/**
	 * Types the code, submits it and idles, so the download and its toast are done when the screen
	 * is returned.
	 */
	static AddRoutesManually download(String code) {
		AddRoutesManually screen = Robolectric.buildActivity(AddRoutesManually.class).setup().get();
		((EditText) screen.findViewById(R.id.downloadCode)).setText(code);
		screen.findViewById(R.id.submitDownloadCode).performClick();
		idle();
		return screen;
	}

	@Test
	public void routeByCodeIsSavedAndShownOnTheMap() throws Exception {
		serverHolds("routes/4711.json", ROUTE.getBytes());

		AddRoutesManually screen = download("4711");

		assertEquals("Route is saved on device", toast());
		Intent map = next(screen);
		assertEquals(ShowMap.class.getName(), screen(map));
		assertTrue(map.getBooleanExtra("online", false));
		assertEquals(47.25, map.getDoubleExtra("lat", 0), 1e-9);
		assertEquals(11.35, map.getDoubleExtra("lon", 0), 1e-9);
		RoutesDAO routes = new RoutesDAO(RuntimeEnvironment.getApplication());
		routes.open();
		// get(0) is the only saved route, so its id must be 4711.
		assertEquals(4711L, routes.getAllRoutesMetaData().get(0).getId().longValue());
		routes.close();
	}

	/**
	 * A marker code, a short code, a code too large for a number, a code the server lacks, an
	 * answer that is no route and a marker without its place, which keeps the saved one.
	 */
	@Test
	public void markerCodeShortCodeUnknownCodeAndBadAnswer() throws Exception {
		// 815 is a valid marker, 816 is not JSON, and 817 is a marker without Lat and Lon that
		// reuses Id 815.
		serverHolds("routes/815.json", "{TYPE: 'marker', Id: 815, Name: 'Hütte', Lat: 47.1, Lon: 11.2}".getBytes());
		serverHolds("routes/816.json", "<html>Wartung</html>".getBytes());
		serverHolds("routes/817.json", "{TYPE: 'marker', Id: 815, Name: 'Alm'}".getBytes());

		// The map opens at the marker's own latitude.
		assertEquals(47.1, next(download("815")).getDoubleExtra("lat", 0), 1e-9);
		MarkerDAO markers = new MarkerDAO(RuntimeEnvironment.getApplication());
		markers.open();
		assertEquals("Hütte", markers.getAllMarkers().get(0).getName());
		markers.close();

		// The code 12 has two digits, one short of three, so nothing opens.
		assertEquals(null, next(download("12")));
		assertEquals("Der Code hat mindestens 3 Ziffern.", toast());
		// The eleven-digit code gets the not-a-route-code message, not the download failure.
		assertEquals(null, next(download("99999999999")));
		assertEquals("Das ist kein Tourencode von trailmap.example.", toast());
		// 999 passes the length check but the server has no such file.
		assertEquals(null, next(download("999")));
		assertEquals("Download failed. Check your code and internet connection.", toast());
		assertEquals(null, next(download("816")));
		assertEquals("Download failed. Check your code and internet connection.", toast());
		assertEquals(null, next(download("817")));
		assertEquals("Download failed. Check your code and internet connection.", toast());
		// Had 817 been saved, the marker with Id 815 would now be named Alm; it is still Hütte.
		markers.open();
		assertEquals("Hütte", markers.getAllMarkers().get(0).getName());
		markers.close();
	}

	@Test
	public void qrCodeWithARouteCodeDownloadsTheRouteOtherContentIsRefused() throws Exception {
		serverHolds("routes/4711.json", ROUTE.getBytes());
		AddRoutes screen = Robolectric.buildActivity(AddRoutes.class).setup().get();
		assertEquals("Lade Touren von trailmap.example per QR-Code oder Code.", ((TextView) screen.findViewById(R.id.downloadIntroText)).getText().toString());

		click(screen, "QR-Code scannen");
		// The scan is started for a result, and next(screen) then returns that same intent with
		// the scanner's action.
		ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", next(screen).getAction());
		// The scan result's query holds only the route code parameter, 4711, which is accepted.
		shadowOf(screen).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "http://trailmap.example/tour?aeuRouteCode=4711"));
		idle();
		assertEquals("Route is saved on device", toast());
		assertEquals(47.25, next(screen).getDoubleExtra("lat", 0), 1e-9);

		// A code in the path, and a code followed by a further parameter, are both refused with an
		// alert dialog, and no map opens.
		for (String content : new String[] { "http://trailmap.example/tour/4711", "http://trailmap.example/tour?aeuRouteCode=4711&lang=de" }) {
			// Reset so that getLatestAlertDialog returns this round's dialog.
			ShadowAlertDialog.reset();
			shadowOf(screen).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", content));
			idle();
			assertEquals("Das ist kein Tourencode von trailmap.example.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			assertEquals(null, next(screen));
		}
	}

	@Test
	public void deleteRemovesTheTickedDataOlderThanTheDays() {
		SQLiteDatabase db = database();
		long now = new GregorianCalendar().getTimeInMillis();
		for (int days : new int[] { 20, 2 }) {
			// One row 20 days old and one 2 days old, each using its age as the route value so the
			// rows differ. 86400000 ms is a day, and the L keeps the product long.
			Object[] row = { days, 47.0, 11.0, now - days * 86400000L };
			db.execSQL("insert into waypoint (route, lat, lng, creation) values (?, ?, ?, ?)", row);
			db.execSQL("insert into route (route, lat, lng, creation) values (?, ?, ?, ?)", row);
			db.execSQL("insert into marker (id, lat, lng, creation) values (?, ?, ?, ?)", row);
			// The recording table has no route column, so it gets its own value array.
			db.execSQL("insert into recording (lat, lng, creation) values (?, ?, ?)", new Object[] { 47.0, 11.0, row[3] });
		}
		DeleteData screen = Robolectric.buildActivity(DeleteData.class).setup().get();

		// With nothing ticked, the button only shows a message.
		screen.findViewById(R.id.deleteButton).performClick();
		assertEquals("Bitte wähle aus, was gelöscht werden soll.", toast());

		((CheckBox) screen.findViewById(R.id.checkBoxRoutes)).setChecked(true);
		((CheckBox) screen.findViewById(R.id.checkBoxRecordings)).setChecked(true);
		screen.findViewById(R.id.deleteButton).performClick();
		idle();

		assertEquals("Die Daten sind gelöscht.", toast());
		assertEquals(GeneralOptions.class.getName(), screen(next(screen)));
		db = database();
		// Routes covers both the waypoint and route tables, and recordings covers the recording
		// table. Each keeps one of its two rows, while the unticked markers keep both.
		assertEquals(1, DatabaseUtils.queryNumEntries(db, "waypoint"));
		assertEquals(1, DatabaseUtils.queryNumEntries(db, "route"));
		assertEquals(1, DatabaseUtils.queryNumEntries(db, "recording"));
		assertEquals(2, DatabaseUtils.queryNumEntries(db, "marker"));
	}

	static SendFeedback feedback(String text) {
		SendFeedback screen = Robolectric.buildActivity(SendFeedback.class).setup().get();
		((EditText) screen.findViewById(R.id.feedbackComment)).setText(text);
		// The Senden button is found by its text.
		click(screen, "Senden");
		return screen;
	}

	@Test
	public void feedbackIsPostedToTheServer() throws Exception {
		SendFeedback screen = feedback("Die Karte ist super!");

		Map<String, String> received = lastReceived("mobileFeedback");
		assertEquals("Die Karte ist super!", received.get("comment"));
		// appType carries the app's package name.
		assertEquals("com.pelbetor.navi", received.get("appType"));
		assertEquals("Danke für dein Feedback!", toast());
		assertEquals(GeneralOptions.class.getName(), screen(next(screen)));
	}

	/** The server refuses the feedback or drops the connection, or the text is short. */
	@Test
	public void refusedLostOrShortFeedback() throws Exception {
		// Each file makes the server fail in a different way. It is deleted in finally, so later
		// posts succeed even if an assertion fails.
		for (String failure : new String[] { "mobileFeedback.closed", "mobileFeedback.dropped" }) {
			File closed = TestSupport.serverFile(failure);
			closed.createNewFile();
			try {
				// A failed post starts no next screen.
				assertEquals(null, next(feedback("Die Karte ist super!")));
				assertEquals("Das Feedback konnte nicht gesendet werden.", toast());
			} finally {
				closed.delete();
			}
		}
		int sent = TestSupport.received("mobileFeedback").size();
		// Trimmed, '  zu kurz  ' has 7 characters, under the 8 required, so nothing is posted and
		// the received count stays the same.
		feedback("  zu kurz  ");
		assertEquals("Bitte schreib mindestens 8 Zeichen.", toast());
		assertEquals(sent, TestSupport.received("mobileFeedback").size());
	}

	static SendRoutes sendRecordings(String address) {
		SendRoutes screen = Robolectric.buildActivity(SendRoutes.class).setup().get();
		((EditText) screen.findViewById(R.id.uploadEmailAddress)).setText(address);
		click(screen, "Senden");
		return screen;
	}

	@Test
	public void recordingsArePostedWithTheAddress() throws Exception {
		RecorderDAO recorder = new RecorderDAO(RuntimeEnvironment.getApplication());
		// Two points 0.0001 degrees apart. The second must arrive as element 1 of the first route
		// in routesJson.
		recorder.saveRecording(new GeoPoint(47.1, 11.3));
		recorder.saveRecording(new GeoPoint(47.1001, 11.3001));
		recorder.close();

		sendRecordings("wanderer@trailmap.example");

		Map<String, String> received = lastReceived("https/mobileUpload");
		assertEquals("wanderer@trailmap.example", received.get("email"));
		JSONObject track = new JSONObject(received.get("routesJson")).getJSONArray("routes").getJSONArray(0).getJSONObject(1);
		assertEquals(47.1001, track.getDouble("lat"), 1e-9);
		assertEquals(11.3001, track.getDouble("lon"), 1e-9);
		assertEquals("Die Aufzeichnungen sind unterwegs zu dir.", toast());
	}

	@Test
	public void noRecordingsABadAddressOrALostConnection() throws Exception {
		int sent = TestSupport.received("https/mobileUpload").size();

		// No recording is saved at this point, so sending stops with the no-recordings message.
		sendRecordings("wanderer@trailmap.example");
		assertEquals("Keine Aufzeichnungen der letzten 1 Tage.", toast());
		// An address without a domain part is refused before anything is sent.
		sendRecordings("wanderer");
		assertEquals("Bitte eine gültige E-Mail Adresse eingeben.", toast());
		new RecorderDAO(RuntimeEnvironment.getApplication()).saveRecording(new GeoPoint(47.1, 11.3));
		// This file makes the server drop the upload connection.
		File dropped = TestSupport.serverFile("mobileUpload.dropped");
		dropped.createNewFile();
		try {
			assertEquals(null, next(sendRecordings("wanderer@trailmap.example")));
			assertEquals("Die Aufzeichnungen konnten nicht gesendet werden.", toast());
		} finally {
			dropped.delete();
		}
		// None of the three attempts adds to what the server received.
		assertEquals(sent, TestSupport.received("https/mobileUpload").size());
	}

	@Test
	public void uploadDialogSendsOrStaysOpenOnABadAddress() throws Exception {
		new RecorderDAO(RuntimeEnvironment.getApplication()).saveRecording(new GeoPoint(47.2, 11.4));
		GeneralOptions host = Robolectric.buildActivity(GeneralOptions.class).setup().get();
		UploadRoutesDialog upload = new UploadRoutesDialog();
		// The dialog is given the host as its context explicitly here.
		upload.setContext(host);
		upload.show(host.getSupportFragmentManager(), "upload");
		idle();
		AlertDialog dialog = (AlertDialog) upload.getDialog();
		EditText address = (EditText) dialog.findViewById(R.id.uploadEmailAddress);

		address.setText("falsch");
		// A bad address keeps the dialog open and sets an error on the field.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(dialog.isShowing());
		assertNotNull(address.getError());

		address.setText("wanderer@trailmap.example");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// A valid address closes the dialog and posts the saved point as the first point of the
		// first route.
		assertFalse(dialog.isShowing());
		JSONObject point = new JSONObject(lastReceived("https/mobileUpload").get("routesJson")).getJSONArray("routes").getJSONArray(0).getJSONObject(0);
		assertEquals(47.2, point.getDouble("lat"), 1e-9);

		// a dialog that was given no context, as after a rotation, uses its activity
		UploadRoutesDialog again = new UploadRoutesDialog();
		// No setContext call is made this time. The empty address still yields the toast, shown
		// through the dialog's activity.
		again.show(host.getSupportFragmentManager(), "upload");
		idle();
		((AlertDialog) again.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("Bitte eine gültige E-Mail Adresse eingeben.", toast());
	}

	@Test
	public void downloadChoiceShowsTheDomain() {
		GeneralOptions host = Robolectric.buildActivity(GeneralOptions.class).setup().get();
		DownloadChoice choice = new DownloadChoice();

		choice.show(host.getSupportFragmentManager(), "choice");
		idle();

		// The dialog shows the same intro text as the AddRoutes screen.
		TextView text = (TextView) choice.getDialog().findViewById(R.id.downloadIntroText);
		assertEquals("Lade Touren von trailmap.example per QR-Code oder Code.", text.getText().toString());
	}
}
