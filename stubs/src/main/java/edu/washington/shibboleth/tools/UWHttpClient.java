// Stand-in for the UW web service client library (not served): a plain HTTP GET.
package edu.washington.shibboleth.tools;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UWHttpClient {
	private static Logger log = LoggerFactory.getLogger(UWHttpClient.class);

	private final HttpClient client = HttpClient.newHttpClient();

	/** Returns the body of a successful GET of url, or null. */
	public String getResource(String url) {
		try {
			HttpResponse<String> resp = client.send(HttpRequest.newBuilder(URI.create(url)).build(),
					HttpResponse.BodyHandlers.ofString());
			if (resp.statusCode() / 100 == 2) {
				return resp.body();
			}
			log.info("GET {} answered {}", url, resp.statusCode());
		} catch (Exception e) {
			log.info("GET {} failed: {}", url, e.toString());
		}
		return null;
	}
}
