// Stand-in for the vendor's licence and update server, which can't be had here. It answers every
// request with a refusal: no licence is found or granted, no update is offered. Start it with
//   java -cp target/classes standin.LicenseServer [port]
// and point the program at it with -Drealfire.server.url=http://localhost:<port> (README "Start").
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class LicenseServer {

	static final String REFUSAL = "{\"valid\":false,\"notFound\":true,"
			+ "\"message\":\"Refused: the licence server is a stand-in and grants no licence.\"}";

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", LicenseServer::refuse);
		server.start();
		return server;
	}

	private static void refuse(HttpExchange exchange) throws IOException {
		try (InputStream in = exchange.getRequestBody()) {
			in.readAllBytes();
		}
		System.out.println("licence stand-in: refused " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
		// The vendor's protocol carries bodies as Base64 text
		byte[] body = Base64.getEncoder().encode(REFUSAL.getBytes(StandardCharsets.UTF_8));
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		start(port);
		System.out.println("licence stand-in listening on http://localhost:" + port);
	}
}
