package net.torrenia.navi;

import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.net.Socket;

import javax.net.ssl.SSLContext;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

import standin.WebServer;

/**
 * Starts the stand-ins once for the whole run, outside Robolectric's sandbox: the web and tile
 * server on port 80, and with TLS (the key store that the build makes) on 443, with its data
 * folder (system property standin.data), and Debian's mosquitto as the MQTT broker on 1883. The
 * names that the app uses point at this machine through the hosts file that the build writes.
 */
public class StandIns extends RunListener {

	@Override
	public void testRunStarted(Description description) throws Exception {
		File data = new File(System.getProperty("standin.data"));
		data.mkdirs();
		WebServer server = new WebServer(data, 80);
		server.start();
		server.startTls(443, new File(System.getProperty("standin.keystore")), "standin".toCharArray());
		// The JDK's TLS classes are set up now, before Robolectric adds Conscrypt as a provider.
		SSLContext.getDefault().createSSLEngine();
		startBroker();
	}

	/** Also for a test that stops the broker and starts it again. */
	static void startBroker() throws Exception {
		new ProcessBuilder("mosquitto", "-p", "1883").redirectErrorStream(true)
				.redirectOutput(Redirect.appendTo(new File(System.getProperty("standin.data"), "mosquitto.log"))).start();
		for (int tries = 0; tries < 50; tries++) {
			try (Socket socket = new Socket("127.0.0.1", 1883)) {
				return;
			} catch (Exception notYet) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("mosquitto did not start");
	}

	@Override
	public void testRunFinished(Result result) {
		ProcessHandle.current().children().forEach(ProcessHandle::destroy);
	}
}
