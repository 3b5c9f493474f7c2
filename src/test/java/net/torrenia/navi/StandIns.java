package net.torrenia.navi;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.io.File;
import java.util.Properties;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import standin.WebServer;

/**
 * Starts the stand-ins once for the whole run, outside Robolectric's sandbox: the web and tile
 * server on port 80 with its data folder (system property standin.data), and the MQTT broker on
 * 1883. The names that the app uses point at this machine through the hosts file.
 */
public class StandIns extends RunListener {

	@Override
	public void testRunStarted(Description description) throws Exception {
		File data = new File(System.getProperty("standin.data"));
		data.mkdirs();
		new WebServer(data, 80).start();
		Properties config = new Properties();
		config.setProperty("host", "127.0.0.1");
		config.setProperty("port", "1883");
		config.setProperty("websocket_port", "disabled");
		config.setProperty("allow_anonymous", "true");
		config.setProperty("persistence_enabled", "false");
		config.setProperty("telemetry_enabled", "false");
		new Server().startServer(new MemoryConfig(config));
	}
}
