/*
 * Runs one JDK HTTP server shared by the whole test JVM. For files under root it answers with 200
 * and the file bytes, and for anything else with an empty 404. start creates the server only once
 * but always replaces root, which the handler reads on every request, so a test can switch folders
 * without a restart. stop shuts the server down, so the next start binds the port again.
 */
package net.rendavia.orpheodroid;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * The data server for tests and the start command: serves a folder (the sample site stubs/site/
 * by default) as static files on http://127.0.0.1:18080/.
 */
public class SiteServer {
	public static final File SAMPLE_SITE = new File("stubs/site");

	private static HttpServer server;
	private static File root = SAMPLE_SITE;

	public static synchronized void start(File folder) throws Exception {
		root = folder;
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
			server.createContext("/", exchange -> {
				File file = new File(root, exchange.getRequestURI().getPath());
				// Paths that resolve outside root through ".." get a 404, the same as missing
				// files.
				boolean found = file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath());
				byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
				// A length of -1 means no body, which is used for HEAD requests and for 404.
				exchange.sendResponseHeaders(found ? 200 : 404, found && !"HEAD".equals(exchange.getRequestMethod()) ? body.length : -1);
				try (OutputStream out = exchange.getResponseBody()) {
					if (found && !"HEAD".equals(exchange.getRequestMethod())) {
						out.write(body);
					}
				}
			});
			server.start();
		}
	}

	public static void start() throws Exception {
		start(SAMPLE_SITE);
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}
}
