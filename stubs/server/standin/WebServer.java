/*
 * Stand-in for the app's web server (trailmap.example) and tile server (tiles.maphost.example),
 * on this machine. It answers from what its data folder holds:
 *   routes/<code>.json       the route download (any GET with a code parameter), 404 for another code
 *   news.txt                 the answer to POST /mobileRegistration
 *   tiles/<path>             GET of a tile, e.g. tiles/osm_tiles/12/2170/1440.png, 404 otherwise
 * Each POST is kept as one line, its form body, in received/<path> (e.g. received/mobileFeedback);
 * one that came over TLS in received/https/<path>.
 * A POST path is refused (503) while the data folder holds <path>.closed, and its connection is
 * closed with no answer while it holds <path>.dropped.
 * TLS is served beside plain HTTP with the key and certificate of a PKCS12 key store.
 * Start on its own: java -cp target/test-classes standin.WebServer <data folder> <port> [<TLS port> <key store> <password>]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebServer {

	private final File dataFolder;
	private final HttpServer server;

	public WebServer(File dataFolder, int port) throws IOException {
		this.dataFolder = dataFolder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	public void start() {
		server.start();
	}

	/** Serves the same answers over TLS on a second port. */
	public void startTls(int port, File keyStore, char[] password) throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keyStore)) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		HttpsServer secure = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		secure.setHttpsConfigurator(new HttpsConfigurator(tls));
		secure.createContext("/", this::handle);
		secure.start();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(1);
		String query = exchange.getRequestURI().getQuery();
		byte[] answer = null;
		int status = 404;
		if (path.contains("..")) {
			status = 400;
		} else if ("POST".equals(exchange.getRequestMethod())) {
			if (new File(dataFolder, path + ".dropped").exists()) {
				exchange.close();
				return;
			} else if (new File(dataFolder, path + ".closed").exists()) {
				status = 503;
			} else {
				keep((exchange instanceof HttpsExchange ? "https/" : "") + path, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				File news = new File(dataFolder, "news.txt");
				answer = path.equals("mobileRegistration") && news.exists() ? Files.readAllBytes(news.toPath()) : new byte[0];
				status = 200;
			}
		} else {
			File file = query != null && query.startsWith("code=")
					? new File(dataFolder, "routes/" + query.substring(5) + ".json")
					: new File(dataFolder, "tiles/" + path);
			if (file.isFile()) {
				answer = Files.readAllBytes(file.toPath());
				status = 200;
			}
		}
		exchange.sendResponseHeaders(status, answer == null ? -1 : answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (answer != null) {
				out.write(answer);
			}
		}
	}

	private synchronized void keep(String path, String formBody) throws IOException {
		File file = new File(dataFolder, "received/" + path);
		file.getParentFile().mkdirs();
		try (Writer out = new FileWriter(file, StandardCharsets.UTF_8, true)) {
			out.write(formBody + "\n");
		}
	}

	public static void main(String[] args) throws Exception {
		WebServer server = new WebServer(new File(args[0]), Integer.parseInt(args[1]));
		server.start();
		if (args.length == 5) {
			server.startTls(Integer.parseInt(args[2]), new File(args[3]), args[4].toCharArray());
		}
	}
}
