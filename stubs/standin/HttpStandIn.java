/*
 * Stand-in for the WMS servers and the start-up status page, which this machine cannot reach.
 * The MIDlet reaches it through the JVM proxy setting (http.proxyHost / http.proxyPort), so
 * nothing in the program changes. It draws a PNG of the requested box for any WMS GetMap request,
 * and answers the start-up status text request.
 * Run: java -cp target/classes standin.HttpStandIn PORT
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public final class HttpStandIn {
	public static final String STATUS_TEXT = "Network OK (HTTP stand-in on this machine)";

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", HttpStandIn::handle);
		server.start();
		return server;
	}

	private static void handle(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getRawQuery();
		Map<String, String> params = new HashMap<>();
		if (query != null) {
			for (String kv : query.split("&")) {
				int i = kv.indexOf('=');
				params.put(i < 0 ? kv.toLowerCase() : kv.substring(0, i).toLowerCase(), i < 0 ? "" : kv.substring(i + 1));
			}
		}
		byte[] body;
		String type;
		int status = 200;
		// Reads only REQUEST, BBOX, WIDTH and HEIGHT and always answers PNG; a real WMS also
		// honours LAYERS, SRS and FORMAT.
		if ("GetMap".equalsIgnoreCase(params.get("request"))) {
			try {
				body = drawMap(params);
				type = "image/png";
			} catch (RuntimeException e) {
				body = ("bad GetMap request: " + e).getBytes("UTF-8");
				type = "text/plain";
				status = 400;
			}
		} else if (ex.getRequestURI().getPath().endsWith("/boot3.txt")) {
			body = STATUS_TEXT.getBytes("UTF-8");
			type = "text/plain";
		} else {
			body = "not found".getBytes("UTF-8");
			type = "text/plain";
			status = 404;
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** A graticule over the box, with its corner coordinates written in. */
	static byte[] drawMap(Map<String, String> p) throws IOException {
		String[] b = p.get("bbox").split(",");
		double w = Double.parseDouble(b[0]), s = Double.parseDouble(b[1]);
		double e = Double.parseDouble(b[2]), n = Double.parseDouble(b[3]);
		int width = Integer.parseInt(p.get("width"));
		int height = Integer.parseInt(p.get("height"));
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0xE8F0D8));
		g.fillRect(0, 0, width, height);
		g.setColor(new Color(0x8090A0));
		double step = Math.pow(10, Math.floor(Math.log10(Math.max(e - w, n - s))));
		for (double lon = Math.ceil(w / step) * step; lon <= e; lon += step) {
			int x = (int) ((lon - w) / (e - w) * width);
			g.drawLine(x, 0, x, height);
		}
		for (double lat = Math.ceil(s / step) * step; lat <= n; lat += step) {
			int y = (int) ((n - lat) / (n - s) * height);
			g.drawLine(0, y, width, y);
		}
		g.setColor(Color.BLACK);
		g.drawRect(0, 0, width - 1, height - 1);
		g.drawString(b[0] + "," + b[3], 3, 12);
		g.drawString(b[2] + "," + b[1], 3, height - 4);
		g.dispose();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bos);
		return bos.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args.length > 0 ? args[0] : "8089");
		start(port);
		System.out.println("HTTP stand-in on 127.0.0.1:" + port);
	}
}
