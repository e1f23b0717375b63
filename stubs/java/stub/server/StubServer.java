package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the platform server and the Graph API, on this machine, from a data folder.
 * POST /home_api/NAME answers from platform.json: calls.NAME.key names the request's key fields,
 * calls.NAME.answers holds an answer for each key (fields joined with "|"); an unknown key gets a
 * non-zero error_code. GET /assets/... serves that file of the data folder, GET /PAGE_ID the page's
 * fan_count from pages. "{stub}" in an answer stands for this server's address. Each request is
 * appended to requests.log in the data folder.
 */
public class StubServer {
	private final HttpServer server;
	private final File data;
	private final File log;
	private final JSONObject calls;
	private final JSONObject pages;

	public StubServer(File data, int port) throws Exception {
		this.data = data;
		this.log = new File(data, "requests.log");
		JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(data, "platform.json").toPath()), "UTF-8"));
		calls = json.getJSONObject("calls");
		pages = json.getJSONObject("pages");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					serve(exchange);
				} catch (Exception e) {
					send(exchange, 500, String.valueOf(e).getBytes("UTF-8"));
				}
			}
		});
		server.start();
	}

	public String getURL() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private void serve(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath().substring(1);
		if ("POST".equals(exchange.getRequestMethod())) {
			Map<String, String> params = new TreeMap<String, String>();
			Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("&");
			while (scanner.hasNext()) {
				String[] pair = scanner.next().split("=", 2);
				params.put(URLDecoder.decode(pair[0], "UTF-8"), pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
			}
			log("POST " + path + " " + new JSONObject(params));
			send(exchange, 200, answer(path.replaceFirst("^home_api/", ""), params).getBytes("UTF-8"));
			return;
		}
		// The query, access token included, is only logged; the Graph API needs a valid access
		// token to read a page.
		String query = exchange.getRequestURI().getRawQuery();
		log("GET " + path + (query == null ? "" : "?" + query));
		File file = new File(data, path);
		if (path.startsWith("assets/")) {
			if (file.isFile()) {
				send(exchange, 200, Files.readAllBytes(file.toPath()));
			} else {
				send(exchange, 404, "not found".getBytes("UTF-8"));
			}
		} else if (pages.has(path)) {
			// Always gives id and fan_count, whatever the query asks; the Graph API returns only
			// the fields named in fields, id and name by default.
			send(exchange, 200, new JSONObject().put("id", path).put("fan_count", pages.getInt(path)).toString().getBytes("UTF-8"));
		} else {
			JSONObject error = new JSONObject().put("message", "Object with ID '" + path + "' does not exist")
					.put("type", "GraphMethodException").put("code", 100);
			send(exchange, 400, new JSONObject().put("error", error).toString().getBytes("UTF-8"));
		}
	}

	private String answer(String name, Map<String, String> params) throws Exception {
		JSONObject call = calls.optJSONObject(name);
		if (call == null) return new JSONObject().put("error_code", 404).put("msg", "unknown call " + name).toString();
		JSONArray fields = call.getJSONArray("key");
		StringBuilder key = new StringBuilder();
		for (int i = 0; i < fields.length(); i++) {
			key.append(i == 0 ? "" : "|").append(params.get(fields.getString(i)));
		}
		JSONObject answer = call.getJSONObject("answers").optJSONObject(key.toString());
		if (answer == null) return new JSONObject().put("error_code", 1).put("msg", "unknown " + key).toString();
		JSONObject result = new JSONObject(answer.toString().replace("{stub}", getURL()));
		if (!result.has("error_code")) result.put("error_code", 0);
		return result.toString();
	}

	private synchronized void log(String line) throws IOException {
		FileWriter writer = new FileWriter(log, true);
		writer.write(line + "\n");
		writer.close();
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}
}
