/*
 * Stand-in for the app's data server, which can't be had here; it is not part of the app.
 * Run it as: java stubs/data-server/DataServer.java PORT FILE
 * It listens on 127.0.0.1:PORT and answers GET /data with FILE's contents, read at each
 * request, and any other path with 404. The app reaches it through the JVM's proxy settings.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class DataServer {

	public static void main(String[] args) throws Exception {
		Path file = Path.of(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			if ("GET".equals(exchange.getRequestMethod()) && "/data".equals(exchange.getRequestURI().getPath())) {
				byte[] body = Files.readAllBytes(file);
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		System.out.println("serving " + file + " at http://127.0.0.1:" + args[0] + "/data");
	}
}
