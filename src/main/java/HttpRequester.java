import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The forum HTTP client (the game's "downloader"). request(url) fetches the URL with a GET
 * through HttpConnection in a thread of its own and reports to the attached listener
 * (GameCanvas.onStateEvent):
 *   state 0   the request starts (event 0);
 *   state 2   progress, getProgress() percent of the announced length (event = that percent);
 *   state 1   done, getResponse() holds the reply decoded as UTF-8 (event = the HTTP code, 200);
 *   state 101 the server answered with another HTTP code (event = that code);
 *   state 3   the connection failed (event 0).
 */
public class HttpRequester implements Runnable {
	BattleListener listener;
	String url;
	String response;
	int progress;

	public void attach(BattleListener listener) {
		this.listener = listener;
	}

	public void request(String url) {
		this.url = url;
		response = null;
		progress = 0;
		new Thread(this).start();
	}

	public String getResponse() {
		return response;
	}

	public int getProgress() {
		return progress;
	}

	public void run() {
		String address = url;
		HttpConnection connection = null;
		InputStream in = null;
		int code = 0;
		String text = null;

		listener.onStateEvent(0, 0);
		try {
			connection = (HttpConnection) Connector.open(address);
			code = connection.getResponseCode();
			if (code == HttpConnection.HTTP_OK) {
				// The length is -1 when the server does not announce it; no progress is
				// reported then.
				int length = (int) connection.getLength();
				in = connection.openInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[512];
				int total = 0;
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					total += n;
					if (length > 0) {
						progress = total * 100 / length;
						listener.onStateEvent(2, progress);
					}
				}
				text = new String(out.toByteArray(), "UTF-8");
			}
		} catch (Exception e) {
			code = -1;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (IOException e) {
			}
		}

		if (code == -1) {
			listener.onStateEvent(3, 0);
		} else if (code != HttpConnection.HTTP_OK) {
			listener.onStateEvent(101, code);
		} else {
			response = text;
			listener.onStateEvent(1, code);
		}
	}
}
