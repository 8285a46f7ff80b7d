/*
 * Runs a GET on a new thread per execute call and posts the outcome back through a main-looper
 * Handler. On success the listener gets err false with the body as text. Any exception, from the
 * URL, the connection or reading, gets err true and text null. The key given at construction comes
 * back with every result, so one listener can serve several helpers.
 */
package zenratra.com.giscopa.util;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import zenratra.com.giscopa.contract.IHttpRequestHelper;

/**
 * An HTTP GET off the main thread; the body, or the failure, goes to webPageResult on the main
 * thread.
 */
public class HttpRequestHelper {

	/**
	 * In milliseconds, used for both connecting and each read.
	 */
	private static final int TIMEOUT = 10000;

	private final IHttpRequestHelper listener;
	private final int key;

	public HttpRequestHelper(IHttpRequestHelper listener, int key) {
		this.listener = listener;
		this.key = key;
	}

	public void execute(final String url) {
		// Bound to the main looper explicitly, so results land on the main thread whichever thread
		// calls execute.
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(() -> {
			try {
				final String text = leggi(url);
				// No cancel exists, so the listener is called even if its screen has gone.
				main.post(() -> listener.webPageResult(key, false, null, text));
			} catch (Exception e) {
				main.post(() -> listener.webPageResult(key, true, e, null));
			}
		}).start();
	}

	private static String leggi(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		try {
			// For HTTP error statuses getInputStream throws, so such replies take the err path
			// rather than returning an error page.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while((n = in.read(buf)) != -1){
				body.write(buf, 0, n);
			}
			in.close();
			// Decoded as UTF-8 whatever charset the response declares.
			return new String(body.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			conn.disconnect();
		}
	}
}
