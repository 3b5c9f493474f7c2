/*
 * Helpers shared by the Robolectric tests. Files under the folder named by the standin.data system
 * property carry data to and from the server side: serverHolds writes such a file, and received
 * parses the forms logged under received/<path>, one URL-encoded line per request. MQTT messages
 * are read by calling subscribe first and then awaitMessage on the connection it returns. Tiles
 * are built with png and read back with colour.
 */
package net.torrenia.navi;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.sun.management.UnixOperatingSystemMXBean;

import net.torrenia.navi.messaging.ClickStream;
import net.torrenia.navi.messaging.GeoLocation;

import org.fusesource.mqtt.client.BlockingConnection;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.Message;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;
import org.json.JSONObject;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** What the tests share: the stand-ins' data and messages, tiles, and the app's tasks run inline. */
final class TestSupport {

	private TestSupport() {
	}

	/** The app's AsyncTasks run at once on the calling thread; their results come with idle(). */
	static void runTasksInline() {
		// Runnable::run executes each task on the thread that calls execute, so the background
		// work ends before execute returns; the paused main looper still holds onPostExecute.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	static void idle() {
		// Runs the main looper's tasks that are due now, without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A fresh phone: no map folders. */
	static void clearMapFolder() {
		delete(OpenStreetMapTileProviderConstants.OSMDROID_PATH);
	}

	/**
	 * listFiles gives null for a plain file or a missing path, which ends the recursion; children
	 * are deleted first because File.delete fails on a non-empty folder, and failures are ignored.
	 */
	static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		f.delete();
	}

	static File serverFile(String path) {
		File f = new File(System.getProperty("standin.data"), path);
		// Making the parent folders lets callers write nested paths such as received/<path>
		// directly; even a read creates them.
		f.getParentFile().mkdirs();
		return f;
	}

	static void serverHolds(String path, byte[] data) throws IOException {
		Files.write(serverFile(path).toPath(), data);
	}

	/** The forms the server received on a POST path, oldest first. */
	static List<Map<String, String>> received(String path) throws IOException {
		List<Map<String, String>> forms = new ArrayList<>();
		File file = serverFile("received/" + path);
		// A path that never received a form gives an empty list.
		if (file.exists()) {
			for (String line : Files.readAllLines(file.toPath())) {
				Map<String, String> form = new HashMap<>();
				for (String pair : line.split("&")) {
					// The limit of 2 keeps any '=' inside the value; a pair with no '=' leaves one
					// element, so kv[1] throws, and a repeated key keeps its last value.
					String[] kv = pair.split("=", 2);
					form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
				}
				forms.add(form);
			}
		}
		return forms;
	}

	static Map<String, String> lastReceived(String path) throws IOException {
		List<Map<String, String>> forms = received(path);
		// With no form received this is get(-1), which throws IndexOutOfBoundsException.
		return forms.get(forms.size() - 1);
	}

	static BlockingConnection subscribe(String topic) throws Exception {
		MQTT mqtt = new MQTT();
		mqtt.setHost("service.example", 1883);
		BlockingConnection connection = mqtt.blockingConnection();
		connection.connect();
		connection.subscribe(new Topic[] { new Topic(topic, QoS.AT_LEAST_ONCE) });
		return connection;
	}

	/** The next message with that value under the key, stamped (if at all) since then, within 30 s. */
	static JSONObject awaitMessage(BlockingConnection connection, String key, double value, long since) throws Exception {
		// Each receive waits at most one second, so the 30 s deadline is checked at least once a
		// second.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			Message message = connection.receive(1, TimeUnit.SECONDS);
			if (message != null) {
				// Every message is acknowledged, matching or not, so the at-least-once
				// subscription does not redeliver it.
				message.ack();
				JSONObject json = new JSONObject(new String(message.getPayload()));
				// Values count as equal within 1e-6; a message without a timestamp defaults to
				// since and passes, e.g. since 1000 skips 999 and accepts 1000; a message missing
				// the key makes getDouble throw JSONException.
				if (Math.abs(json.getDouble(key) - value) < 1e-6 && json.optLong("timestamp", since) >= since) {
					return json;
				}
			}
		}
		fail("no message with " + key + " " + value);
		// Never reached, since fail throws AssertionError; Java still needs a return here.
		return null;
	}

	/** Lets the next click and location through the app's throttles, as in a new app process. */
	static void resetThrottles() throws Exception {
		// Zeroing the singleton's last click time and the static last update time makes the next
		// event look long past any interval.
		Field lastClick = ClickStream.class.getDeclaredField("lastClick");
		lastClick.setAccessible(true);
		lastClick.setLong(ClickStream.getInstance(), 0);
		Field lastUpdate = GeoLocation.class.getDeclaredField("lastUpdate");
		lastUpdate.setAccessible(true);
		lastUpdate.setLong(null, 0);
	}

	static byte[] png(int colour) {
		// A single colour lets colour() read any pixel back; 256 px is the tile size the map
		// draws.
		Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	static int colour(Drawable tile) {
		// Reads the centre pixel; a tile that is not a BitmapDrawable throws ClassCastException.
		return ((BitmapDrawable) tile).getBitmap().getPixel(128, 128);
	}

	/** The files and sockets that this process holds open. */
	static long openFiles() {
		// The cast holds only on a Unix JVM whose bean has this type; elsewhere it throws
		// ClassCastException.
		return ((UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getOpenFileDescriptorCount();
	}

	static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the runtime class, so a field declared in a superclass
		// throws NoSuchFieldException.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
