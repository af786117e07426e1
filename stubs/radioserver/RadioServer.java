// Stand-in for the radio servers (radio-main.example and radio-backup.example), which cannot be
// had here. Both names point to this one server; the Host header tells them apart.
package radioserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class RadioServer {
	/** Requests whose Host (without port) equals this get 503 on every path. */
	public static volatile String failingHost;
	static final int META_INT = 1024;
	private static boolean started;

	public static synchronized void start() {
		if (started) return;
		try {
			HttpServer s = HttpServer.create(new InetSocketAddress(80), 0);
			s.createContext("/", RadioServer::handle);
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "radioserver");
				t.setDaemon(true);
				return t;
			}));
			// The dispatcher thread takes its daemon flag from the thread that starts it.
			Thread t = new Thread(s::start);
			t.setDaemon(true);
			t.start();
			t.join();
			started = true;
		} catch (BindException e) {
			// The port is taken, e.g. by another copy; that one serves.
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("radio server on port 80");
		Thread.currentThread().join();
	}

	static Path data() {
		return Paths.get(System.getProperty("radioserver.data", "stubs/radioserver/data")).toAbsolutePath().normalize();
	}

	static void handle(HttpExchange ex) throws IOException {
		try {
			String host = ex.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceFirst(":\\d+$", "");
			String path = ex.getRequestURI().getPath();
			Path data = data();
			if (host.equalsIgnoreCase(failingHost)) {
				send(ex, 503, "text/plain", "unavailable\n");
			} else if (path.equals("/player/listradio_zip/GetZipList.php")) {
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				try (ZipOutputStream z = new ZipOutputStream(b)) {
					z.putNextEntry(new ZipEntry("radio_list_new.xml"));
					z.write(Files.readAllBytes(data.resolve("radio_list.xml")));
					z.closeEntry();
				}
				send(ex, 200, "application/zip", b.toByteArray());
			} else if (path.equals("/player/report/GetMessage.php")) {
				send(ex, 200, "text/xml; charset=utf-8", Files.readAllBytes(data.resolve("message.xml")));
			} else if (path.equals("/player/report/Activate.php")) {
				// The licence server refuses every code: 2 means banned.
				send(ex, 200, "text/xml; charset=utf-8", "<report><status>2</status></report>");
			} else if (path.startsWith("/stream/")) {
				stream(ex, data);
			} else {
				Path f = data.resolve(path.substring(1)).normalize();
				if (path.endsWith(".php") || path.contains("..") || !f.startsWith(data) || !Files.isRegularFile(f)) {
					send(ex, 404, "text/plain", "not found\n");
				} else {
					String type = path.endsWith(".png") ? "image/png"
							: path.endsWith(".xml") ? "text/xml" : "application/octet-stream";
					send(ex, 200, type, Files.readAllBytes(f));
				}
			}
		} finally {
			ex.close();
		}
	}

	static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) ex.getResponseBody().write(body);
	}

	/**
	 * Endless filler audio at about 8 KB/s. With "Icy-MetaData: 1" a metadata block follows every
	 * META_INT audio bytes; it holds the title when it changes (every 5 s) and is empty otherwise.
	 */
	static void stream(HttpExchange ex, Path data) throws IOException {
		List<String> titles = Files.readAllLines(data.resolve("titles.txt"), StandardCharsets.UTF_8);
		titles.removeIf(String::isBlank);
		boolean icy = "1".equals(String.valueOf(ex.getRequestHeaders().getFirst("Icy-MetaData")).trim());
		ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
		if (icy) ex.getResponseHeaders().set("icy-metaint", String.valueOf(META_INT));
		ex.sendResponseHeaders(200, 0);
		byte[] audio = new byte[META_INT];
		for (int i = 0; i < audio.length; i++) audio[i] = (byte) (i * 7);
		OutputStream out = ex.getResponseBody();
		long t0 = System.currentTimeMillis();
		int shown = -1;
		try {
			while (true) {
				out.write(audio);
				if (icy) {
					int n = titles.isEmpty() ? -1 : (int) ((System.currentTimeMillis() - t0) / 5000 % titles.size());
					byte[] meta = new byte[0];
					if (n != shown) {
						shown = n;
						meta = ("StreamTitle='" + titles.get(n) + "';").getBytes(StandardCharsets.UTF_8);
					}
					int len = Math.min(255, (meta.length + 15) / 16);
					byte[] block = new byte[1 + len * 16];
					block[0] = (byte) len;
					System.arraycopy(meta, 0, block, 1, Math.min(meta.length, len * 16));
					out.write(block);
				}
				out.flush();
				Thread.sleep(125);
			}
		} catch (IOException | InterruptedException e) {
			// The client is gone (or the thread was stopped): end this stream.
		}
	}
}
