import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Vector;

/**
 * A STAND-IN for the game's forum server, NOT the real server. It runs on the host JVM (not in
 * the MIDlet) on 127.0.0.1 and answers the four requests the game sends to serverUrl
 * (GameCanvas handleAction forum branch, sendPost, the 下一页/上一页 commands), at the path the
 * game names, /jhxq/RC:
 *   c=getNotify&j=24                        the notice it holds, plain text (shown by showMessage);
 *   c=getMSG&j=24&type=0&rc=5&page=N        page N (1-based) of the forum, rc posts, newest first;
 *   c=getMSG&j=24&type=1&rc=5&page=N        page N of the best posts: the posts it starts with;
 *   c=sendMSG&j=24&uname=NAME&msg=TEXT      appends the post, replies "OK".
 * A list reply is "name|text|name|text|..." ('|' is the line break for showMessageList, which
 * draws a separator after every second line): two lines a post. An empty page is an empty reply.
 * The game percent-encodes the UTF-8 bytes of uname and msg (GameCanvas.urlEncode); the server
 * decodes those two values. It reads the request line as bytes, decodes it as UTF-8 and takes the
 * target up to the last " HTTP/".
 * Posts are kept in memory only; start() begins with the held notice and best posts.
 *
 * Command line: java -cp target/classes ForumServer [port]   (port 8080 by default),
 *           or, without a build: java stubs/ForumServer.java [port]
 * Tests: int port = ForumServer.start(0); ... ForumServer.stop();
 */
public class ForumServer implements Runnable {
	static final String PATH = "/jhxq/RC";

	/** The notice answered to c=getNotify. */
	public static String notice = "欢迎来到游戏论坛！本服务器是论坛的本地替身，言论只保存在内存中。";

	/** The best posts ({name, text}); the forum starts with them as its first posts. */
	static final String[][] BEST_POSTS = {
		{"管理员", "欢迎各位侠士在这里交流心得。"},
		{"管理员", "发表言论请先填写作者名字和发言内容。"}
	};

	/** Forum posts and best posts, oldest first: String[] {name, text}. */
	static Vector posts;
	static Vector bestPosts;
	static ServerSocket serverSocket;
	static Thread thread;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		port = start(port);
		System.out.println("ForumServer (stand-in for the game's forum server) on http://127.0.0.1:"
			+ port + PATH + "?");
	}

	/** Starts the server on 127.0.0.1:port (0 picks a free port) and returns the port. */
	public static synchronized int start(int port) throws IOException {
		posts = new Vector();
		bestPosts = new Vector();
		for (int i = 0; i < BEST_POSTS.length; i++) {
			posts.addElement(BEST_POSTS[i]);
			bestPosts.addElement(BEST_POSTS[i]);
		}
		serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		thread = new Thread(new ForumServer(), "ForumServer");
		thread.start();
		return serverSocket.getLocalPort();
	}

	public static synchronized void stop() {
		if (serverSocket == null) {
			return;
		}
		try {
			serverSocket.close();
			thread.join();
		} catch (Exception e) {
		}
		serverSocket = null;
		thread = null;
	}

	public void run() {
		ServerSocket listening = serverSocket;
		while (true) {
			Socket socket;
			try {
				socket = listening.accept();
			} catch (IOException e) {
				return; // closed by stop()
			}
			try {
				handle(socket);
			} catch (IOException e) {
				System.out.println("ForumServer: " + e);
			}
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	static void handle(Socket socket) throws IOException {
		InputStream in = socket.getInputStream();
		String requestLine = readLine(in);
		// The headers are read and ignored.
		String header = requestLine;
		while (header != null && header.length() > 0) {
			header = readLine(in);
		}
		OutputStream out = socket.getOutputStream();
		if (requestLine == null) {
			return;
		}
		System.out.println("ForumServer: " + requestLine);

		int start = requestLine.indexOf(' ');
		int end = requestLine.lastIndexOf(" HTTP/");
		if (start < 0 || end <= start) {
			reply(out, 400, "Bad Request");
			return;
		}
		String target = requestLine.substring(start + 1, end);
		int q = target.indexOf('?');
		String path = q < 0 ? target : target.substring(0, q);
		String query = q < 0 ? "" : target.substring(q + 1);
		if (!path.equals(PATH)) {
			reply(out, 404, "Not Found");
			return;
		}

		String command = param(query, "c");
		if ("getNotify".equals(command)) {
			reply(out, 200, notice);
		} else if ("getMSG".equals(command)) {
			Vector list = "1".equals(param(query, "type")) ? bestPosts : posts;
			reply(out, 200, page(list, toInt(param(query, "rc")), toInt(param(query, "page"))));
		} else if ("sendMSG".equals(command)) {
			String name = param(query, "uname");
			String text = param(query, "msg");
			if (name == null || text == null) {
				reply(out, 400, "Bad Request");
				return;
			}
			String[] post = {URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(text, "UTF-8")};
			posts.addElement(post);
			reply(out, 200, "OK");
		} else {
			reply(out, 400, "Bad Request");
		}
	}

	/** Page (1-based) of rc posts, newest first, as "name|text|name|text...". */
	static String page(Vector list, int rc, int page) {
		StringBuffer sb = new StringBuffer();
		int first = (page - 1) * rc;
		for (int i = first; i >= 0 && i < first + rc && i < list.size(); i++) {
			String[] post = (String[]) list.elementAt(list.size() - 1 - i);
			if (sb.length() > 0) {
				sb.append('|');
			}
			sb.append(post[0]).append('|').append(post[1]);
		}
		return sb.toString();
	}

	/** Value of name in a query "a=1&b=2" as it arrived (no decoding), or null. */
	static String param(String query, String name) {
		String q = "&" + query;
		int i = q.indexOf("&" + name + "=");
		if (i < 0) {
			return null;
		}
		int from = i + name.length() + 2;
		int to = q.indexOf('&', from);
		return to < 0 ? q.substring(from) : q.substring(from, to);
	}

	static int toInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** One line of bytes up to '\n' (the '\r' dropped), decoded as UTF-8; null at the end. */
	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') {
				line.write(c);
			}
		}
		if (c == -1 && line.size() == 0) {
			return null;
		}
		return new String(line.toByteArray(), "UTF-8");
	}

	static void reply(OutputStream out, int code, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		String head = "HTTP/1.0 " + code + (code == 200 ? " OK" : " " + body) + "\r\n"
			+ "Content-Type: text/plain; charset=UTF-8\r\n"
			+ "Content-Length: " + bytes.length + "\r\n"
			+ "Connection: close\r\n\r\n";
		out.write(head.getBytes("UTF-8"));
		out.write(bytes);
		out.flush();
	}
}
