// Stand-in for the UW NetID web service (NWS), which can't be had here. It answers a GET whose path
// ends in <netid>/subscription/<code> from a data file of "netid|code|permitted|statusName" lines,
// and 404 when the netid has no line.
package edu.washington.nws;

import com.sun.net.httpserver.HttpServer;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class NwsStandIn {
	/** Usage: NwsStandIn <port> <dataFile> */
	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
		System.out.println("NWS stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	public static HttpServer start(int port, Path data) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String[] path = exchange.getRequestURI().getPath().split("/");
			int n = path.length;
			boolean found = false;
			JsonArrayBuilder subs = Json.createArrayBuilder();
			for (String line : Files.readAllLines(data)) {
				String[] f = line.split("\\|");
				if (n > 2 && path[n - 2].equals("subscription") && f.length == 4 && f[0].equals(path[n - 3])) {
					found = true;
					if (f[1].equals(path[n - 1])) {
						subs.add(Json.createObjectBuilder().add("subscriptionCode", Integer.parseInt(f[1]))
								.add("permitted", Boolean.parseBoolean(f[2])).add("statusName", f[3]));
					}
				}
			}
			byte[] body = found ? Json.createObjectBuilder().add("uwNetID", path[n - 3]).add("subscriptionList", subs)
					.build().toString().getBytes(StandardCharsets.UTF_8) : new byte[0];
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}
}
