/*
 * Stand-in for the ad service behind cardgame.example, which is not rebuilt here. It answers
 * GET /GetADV.asp with the text it was started with and prints the id it was asked for.
 *
 * Start: java stubs/ServizioAdv.java <port> "<text>"   (port 0 takes a free one; it prints "port N")
 * The app reaches it when its JVM has -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
 */

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ServizioAdv {

	public static void main(String[] args) throws Exception {
		byte[] testo = (args.length > 1 ? args[1] : "").getBytes(StandardCharsets.UTF_8);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/GetADV.asp", scambio -> {
			String query = scambio.getRequestURI().getQuery();
			System.out.println("id " + (query != null && query.startsWith("id=") ? query.substring(3) : ""));
			System.out.flush();
			scambio.sendResponseHeaders(200, testo.length > 0 ? testo.length : -1);
			OutputStream out = scambio.getResponseBody();
			out.write(testo);
			out.close();
		});
		server.start();
		System.out.println("port " + server.getAddress().getPort());
		System.out.flush();
	}
}
