/*
 * Stand-in for the attendance system (an outside server, not part of this project).
 * Start: java stubs/AttendanceServer.java <port> <file>
 * The file holds planned attendance actions, one a line:
 *   <device group ID> <card number, 10 hex digits> <text>
 * Each GET ?actionID=<device group ID>&data=<card> is answered with "ROW1: <text>" and "ROW3: 1"
 * when that card is planned at that door, else with a refusal and "ROW3: 0".
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttendanceServer {

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		List<String> lines = Files.readAllLines(Path.of(args[1]), StandardCharsets.UTF_8);
		// klic: dvere + karta, hodnota: text planovane dochazkove akce
		Map<String, String> planned = new HashMap<>();
		for (String line : lines) {
			String[] parts = line.trim().split("\\s+", 3);
			if (parts.length == 3)
				planned.put(parts[0] + " " + parts[1].toUpperCase(), parts[2]);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> answer(exchange, planned));
		server.start();
		System.out.println("Dochazkovy system (stand-in) na portu " + port + ", planovanych akci: " + planned.size());
	}

	private static void answer(HttpExchange exchange, Map<String, String> planned) throws IOException {
		Map<String, String> params = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null)
			for (String param : query.split("&")) {
				int eq = param.indexOf('=');
				if (eq > 0)
					params.put(param.substring(0, eq), URLDecoder.decode(param.substring(eq + 1), StandardCharsets.UTF_8));
			}
		String door = params.getOrDefault("actionID", "");
		String card = params.getOrDefault("data", "").toUpperCase();
		String text = planned.get(door + " " + card);
		String body = text != null
				? "ROW1: " + text + "\nROW3: 1\n"
				: "ROW1: Karta " + card + " nema planovanou akci na " + door + "\nROW3: 0\n";
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}
}
