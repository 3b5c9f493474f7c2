/*
 * Tests of the two message publishers against a broker that runs as a child process. ClickStream
 * throttles map clicks and GeoLocation throttles positions, and each keeps one MessageSender
 * thread that reconnects after the broker goes away. Each test subscribes to the topic first,
 * resets the throttles, feeds in messages and reads the lat values back from the payloads. Private
 * fields are read by reflection through TestSupport.field.
 */
package net.torrenia.navi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import net.torrenia.navi.messaging.Click;
import net.torrenia.navi.messaging.ClickStream;
import net.torrenia.navi.messaging.GeoLocation;

import org.fusesource.mqtt.client.BlockingConnection;
import org.fusesource.mqtt.client.FutureConnection;
import org.fusesource.mqtt.client.Message;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

	/** The latitudes published until all the expected ones came, and for two seconds more. */
	static Set<Double> latitudes(BlockingConnection broker, Double... expected) throws Exception {
		Set<Double> seen = new HashSet<>();
		// Stops after at most 30 s, even if an expected latitude never arrives.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			// Waits at most 500 ms per message, so the deadline is checked at least twice a
			// second.
			Message message = broker.receive(500, TimeUnit.MILLISECONDS);
			if (message != null) {
				// Each message is acked, and its lat goes into a set, so repeats count once.
				message.ack();
				seen.add(new JSONObject(new String(message.getPayload())).getDouble("lat"));
			}
			// Once every expected latitude is in and more than 2 s remain, the deadline moves to 2
			// s from now. Less than 2 s then remain, so it never moves again. This tail catches
			// latitudes that should not have been sent.
			if (seen.containsAll(List.of(expected)) && end - System.currentTimeMillis() > 2000) {
				end = System.currentTimeMillis() + 2000;
			}
		}
		broker.disconnect();
		return seen;
	}

	/**
	 * The lon is fixed at 11.0, so each click is told apart by its lat alone.
	 */
	static Click click(double lat, int zoom) {
		Click click = new Click();
		click.setLat(lat);
		click.setLon(11.0);
		click.setZoom(zoom);
		return click;
	}

	/** Clicks under zoom 13 count only for the first page, and only 2 s after the last one. */
	@Test
	public void clickStreamThrottle() throws Exception {
		BlockingConnection broker = TestSupport.subscribe("ClickStream");
		TestSupport.resetThrottles();
		ClickStream stream = ClickStream.getInstance();

		// Traced: lat 1.0 at zoom 12 is off the first page and dropped; lat 2.0 at zoom 13 goes
		// out; lat 3.0 comes within 2 s of it and is dropped. After 2.1 s, lat 4.0 at zoom 12 goes
		// out because its second argument is true.
		stream.add(click(1.0, 12), false);
		stream.add(click(2.0, 13), false);
		stream.add(click(3.0, 14), false);
		Thread.sleep(2100);
		stream.add(click(4.0, 12), true);

		Set<Double> sent = latitudes(broker, 2.0, 4.0);
		assertTrue(sent.containsAll(List.of(2.0, 4.0)));
		assertFalse(sent.contains(1.0));
		assertFalse(sent.contains(3.0));
	}

	/** Positions go out once a minute at most. */
	@Test
	public void geoLocationOnceAMinute() throws Exception {
		BlockingConnection broker = TestSupport.subscribe("MobileLocation");
		TestSupport.resetThrottles();
		GeoLocation locations = GeoLocation.getInstance(RuntimeEnvironment.getApplication());

		// Two positions back to back: 5.0 goes out, and 6.0 falls inside the same minute.
		for (double lat : new double[] { 5.0, 6.0 }) {
			Location location = new Location("gps");
			location.setLatitude(lat);
			locations.add(location);
		}

		Set<Double> sent = latitudes(broker, 5.0);
		assertTrue(sent.contains(5.0));
		assertFalse(sent.contains(6.0));
	}

	static long senders(Class<?> kind) {
		// Counts live threads of the given class, so a replaced sender that is still running would
		// raise the count.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> kind.isInstance(t) && t.isAlive()).count();
	}

	static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		// Polls every 100 ms for up to 30 s, then asserts the condition once more, so a timeout
		// fails the test.
		while (!condition.call() && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertTrue(condition.call());
	}

	/** After the broker comes back, one sender each goes on, and what was queued meanwhile goes out. */
	@Test
	public void oneSenderEachAfterTheBrokerRestarts() throws Exception {
		ClickStream stream = ClickStream.getInstance();
		GeoLocation locations = GeoLocation.getInstance(RuntimeEnvironment.getApplication());
		// Waits for exactly one sender of each kind before the broker stops, giving the final
		// count a baseline.
		await(() -> senders(ClickStream.MessageSender.class) == 1 && senders(GeoLocation.MessageSender.class) == 1);
		// The client objects are kept so the test can tell, by identity, when each sender has made
		// a new one.
		Object clickClient = TestSupport.field(stream, "mqtt");
		Object locationConnection = TestSupport.field(locations, "connection");

		// Finds the broker among this process's children by how its command ends, stops it and
		// waits for it to exit.
		ProcessHandle broker = ProcessHandle.current().children().filter(p -> p.info().command().orElse("").endsWith("mosquitto")).findFirst().get();
		broker.destroy();
		broker.onExit().get();
		// Throttles are reset so the click and the position added while the broker is down are not
		// dropped as too soon.
		TestSupport.resetThrottles();
		stream.add(click(7.0, 14), false);
		Location location = new Location("gps");
		location.setLatitude(8.0);
		locations.add(location);
		// each sender finds its connection lost and makes a new one
		await(() -> TestSupport.field(stream, "mqtt") != clickClient && TestSupport.field(locations, "connection") != locationConnection);
		// The broker starts again only after both senders hold new clients.
		StandIns.startBroker();

		// Done when both queues are empty, meaning what was queued during the outage has gone out,
		// and the location connection is connected again.
		await(() -> ((Collection<?>) TestSupport.field(stream, "queue")).isEmpty() && ((Collection<?>) TestSupport.field(locations, "queue")).isEmpty()
				&& ((FutureConnection) TestSupport.field(locations, "connection")).isConnected());
		// The 2 s pause gives any extra sender the reconnect may have started time to appear
		// before the threads are counted.
		Thread.sleep(2000);
		assertEquals(1, senders(ClickStream.MessageSender.class));
		assertEquals(1, senders(GeoLocation.MessageSender.class));
	}
}
