/*
 * Checks HTTPPage against a local JDK HttpServer on a free port that echoes method, raw query, the
 * X-Reader and Cookie headers and the request body, then appends Czech text, all encoded in
 * windows-1250. The first request, with GET, header and POST parameters, must decode that charset
 * and receive a session cookie; the second, a bare HTTPPage, must send that cookie back through
 * the default cookie manager.
 */
package cz.ixrato.daisyacu.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class HTTPPageTest {

	/** Server vrati metodu, dotaz, hlavicku, cookie a telo pozadavku, v kodovani windows-1250. */
	@Test
	void sendsParamsHeadersCookiesAndDecodesCharset() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			String echo = exchange.getRequestMethod() + "|" + exchange.getRequestURI().getRawQuery()
					+ "|" + exchange.getRequestHeaders().getFirst("X-Reader") + "|" + exchange.getRequestHeaders().getFirst("Cookie")
					+ "|" + new String(exchange.getRequestBody().readAllBytes()) + "|žluťoučký";
			byte[] body = echo.getBytes(Charset.forName("windows-1250"));
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=\"windows-1250\"");
			exchange.getResponseHeaders().set("Set-Cookie", "session=42");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		});
		server.start();
		try {
			String url = "http://localhost:" + server.getAddress().getPort() + "/";
			// Without it the session=42 cookie from the first response would not reach the second
			// request.
			HTTPPage.setDefaultCookieManager();
			HTTPPage post = new HTTPPage(url);
			post.addGetParam("readerID", "a b");
			post.addGetParam("data", "č");
			post.addHttpParam("X-Reader", "ACU");
			post.addPostParam("card", "1&2");
			// Expected encoding: a space becomes +, č becomes its UTF-8 bytes %C4%8D, and & in a
			// POST value becomes %26; no cookie exists yet, hence null.
			assertEquals(List.of("POST|readerID=a+b&data=%C4%8D|ACU|null|card=1%262|žluťoučký"), read(post));
			assertEquals("windows-1250", post.getContentCharset());

			// No parameters at all: the method is GET, the query and body are empty, and the
			// cookie from the first response is sent.
			assertEquals(List.of("GET|null|null|session=42||žluťoučký"), read(new HTTPPage(url)));
		} finally {
			server.stop(0);
		}
	}

	private static List<String> read(HTTPPage page) throws Exception {
		try (BufferedReader reader = new BufferedReader(page.get())) {
			return reader.lines().toList();
		}
	}
}
