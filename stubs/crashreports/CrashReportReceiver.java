// Stand-in for the crash-report server behind ACRA's form URI (not to be had here): accepts the
// form POST on the URI's path, on port 80 of this machine, keeps each report's fields as posted in
// a file of its own under target/crash-reports and answers as a form endpoint does.
package crashreports;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class CrashReportReceiver {
	public static final String PATH = "/nativemobile/androidapps/ACRA/add.php";
	public static final File DIR = new File("target/crash-reports");
	private static HttpServer server;

	/** Starts listening, once per process. */
	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		DIR.mkdirs();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		server.createContext(PATH, CrashReportReceiver::receive);
		server.start();
	}

	private static void receive(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Properties report = new Properties();
		for (String field : body.split("&")) {
			int eq = field.indexOf('=');
			if (eq > 0)
				report.setProperty(URLDecoder.decode(field.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(field.substring(eq + 1), StandardCharsets.UTF_8));
		}
		File file = File.createTempFile("report-", ".properties", DIR);
		try (OutputStream out = new FileOutputStream(file)) {
			report.store(out, exchange.getRequestURI().toString());
		}
		System.err.println("Crash report received: " + file.getAbsolutePath());
		exchange.sendResponseHeaders(200, -1);
		exchange.close();
	}
}
