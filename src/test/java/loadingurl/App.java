package loadingurl;

import com.sun.net.httpserver.HttpServer;
import com.teamdev.jxbrowser.js.JsObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** The program, started once a test JVM as its main starts it, and a web server on 127.0.0.1 for its pages. */
final class App {
	static final File home;
	static final HttpServer server;
	static final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

	static {
		try {
			home = Files.createTempDirectory("nfi-home").toFile();
			System.setProperty("user.home", home.getPath());
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.start();
			System.setProperty("ebanking.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/CorporateNonBrowserV4");
			NFICorporate.main(new String[0]);
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** The page's window object, as the page calls it. */
	static JsObject window() {
		return (JsObject) NFICorporate.browser.focusedFrame().get().executeJavaScript("window");
	}

	/** The same URL on another site: the server under the name localhost. */
	static String elsewhere(String url) {
		return url.replace("127.0.0.1", "localhost");
	}

	/** Serves the body at the path (headers as name, value pairs) and returns its URL. */
	static String serve(String path, byte[] body, String... headers) {
		hits.put(path, new AtomicInteger());
		server.createContext(path, exchange -> {
			hits.get(path).incrementAndGet();
			for (int i = 0; i < headers.length; i += 2) {
				exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
			}
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** What the action prints on standard output (and prints it too). */
	static String stdout(Runnable action) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			action.run();
		} finally {
			System.setOut(out);
		}
		out.print(printed);
		return printed.toString();
	}

	static String base64(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	static String text(String base64) {
		return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
	}
}
