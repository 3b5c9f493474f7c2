/*
 * Clicks enter through add, which filters them by zoom and by a two-second gap, and then wait in a
 * deque. The constructor starts an asynchronous MQTT connect, and its success callback launches a
 * daemon MessageSender thread. That thread polls the deque and publishes each click's payload to
 * the ClickStream topic with at-least-once delivery, pausing between sends. When it finds the
 * connection down, it puts the click back at the front, reconnects and exits, so one sender runs
 * per live connection.
 */
package net.torrenia.navi.messaging;

import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.Future;
import org.fusesource.mqtt.client.FutureConnection;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.QoS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lazily created singleton that queues map clicks and publishes them
 * to an MQTT broker from a background thread.
 */
public class ClickStream {

	private static final Logger logger = LoggerFactory.getLogger(ClickStream.class);
	private static final String destination = "ClickStream";
	/**
	 * The shared instance; the sender thread reaches the queue and get through this field.
	 */
	private static ClickStream me = null;
	private ConcurrentLinkedDeque<Click> queue = new ConcurrentLinkedDeque<Click>();
	/**
	 * Timestamp of the most recently accepted click, compared with each new click's own timestamp.
	 */
	private long lastClick = 0;

	private static final String user = "<mqtt-user>";
	private static final String password = "<mqtt-password>";
	private static final String host = "service.example";
	private static final int port = 1883;
	private MQTT mqtt;


	private ClickStream() {
		try {
			connect();
			logger.debug("MESSAGING (ClickStream):  Connection requested");
		} catch (Exception e) {
			logger.error("MESSAGING (ClickStream): UNABLE TO SEND MESSAGE");
			logger.error(e.getLocalizedMessage());
			e.printStackTrace();
		}
	}


	public static ClickStream getInstance() {
		if(me==null){
			me = new ClickStream();
		}

		return me;
	}



	public void add(Click click, boolean initialPage) {

		// Below zoom 13 only initial-page clicks pass; for example, zoom 12 with initialPage false
		// returns at once.
		if (click.getZoom() < 13 && !initialPage) return;
		// A click is kept only if it comes more than 2000 ms after the last kept one: with
		// lastClick 10000, a click at 12000 is dropped and one at 12001 is kept. Dropped clicks
		// leave lastClick unchanged.
		if (click.getTimestamp() - lastClick > 2000) {
			lastClick = click.getTimestamp();
			queue.addLast(click);
		}

	}


	private Click get() {
		// poll returns null when the deque is empty.
		return queue.poll();
	}


	private void startSending(FutureConnection connection) {
		MessageSender thread = new MessageSender(connection);
		// The daemon flag lets the process end without waiting for the sender's endless loop.
		thread.setDaemon(true);
		thread.start();
	}


	private void connect() throws Exception {

		// creates MQTT object, sets host and credentials
		mqtt = new MQTT();
		mqtt.setHost(host, port);
		mqtt.setUserName(user);
		mqtt.setPassword(password);

		// creates a random client ID
		mqtt.setClientId("MOBILE_clicks_" + UUID.randomUUID().toString());

		try {
			logger.debug("MESSAGING (ClickStream): Setting up Connection");
	        // The callback captures this local connection and hands it to the sender, which keeps
	        // it for its whole lifetime.
	        FutureConnection connection = mqtt.futureConnection();
	        Future<Void> futureConnection = connection.connect();
	        logger.debug("MESSAGING (ClickStream): Got a future connection: "+futureConnection);

	        futureConnection.then(new Callback<Void>() {
				public void onFailure(Throwable value) {
					logger.debug("MESSAGING (ClickStream): FAILED CONNECTED TO BROKER FOR MQTT");
					value.printStackTrace();
				}
				public void onSuccess(Void value) {
					logger.debug("MESSAGING (ClickStream): SUCCESSFULLY CONNECTED TO BROKER FOR MQTT");
					// The sender starts only after the broker accepts the connection; a failed
					// connect leaves the queued clicks unsent.
					startSending(connection);
				}
	        });

		} catch (Exception e) {
				logger.error("MESSAGING (ClickStream): CONNECTION SETUP FAILED!!!");
			e.printStackTrace();
		}
	}



	public class MessageSender extends Thread {
		private FutureConnection connection;

		public MessageSender(FutureConnection c) {
			connection = c;
		}

		public void run() {
			Click click;

			logger.error("MESSAGING (ClickStream): Start sending");

			while (true) {

				// wait while no clicks are in the queue
				if (me.queue.size() <= 0) {
					try {
						// An empty queue is rechecked every 10 seconds, so a new click can wait up
						// to that long before sending.
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}

				// get next click from the queue
				click = me.get();

				if (click != null) {
					try {

						// check for open connection; the new connection starts its own sender
				        if(!connection.isConnected()) {
				        	// Putting the click at the head means it is the first one sent once a
				        	// new sender runs.
				        	me.queue.addFirst(click);
				        	connection.disconnect();
				        	connect();
				        	// Returning ends this thread, so it never runs alongside the sender
				        	// started for the new connection.
				        	return;
				        }

						connection.publish(destination, click.getPayload(), QoS.AT_LEAST_ONCE, false);
						logger.debug(" ====== SENT: " + new String(click.getPayload())  );

					} catch (Exception e) {
						// A click that fails to publish is logged and not put back in the queue.
						logger.error("MESSAGING (ClickStream): MESSAGE SENDING FAILED!!!");
						e.printStackTrace();
					}
				}

				// throttle sending
				try {
					// The 500 ms pause caps sending at about two clicks a second.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
