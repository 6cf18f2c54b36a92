// Stand-in for the game's score server: plain HTTP on loopback, in memory. The game reaches it through
// the JVM's proxy setting (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT). Run: java ScoreServer PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps registered names with their codes, comments and an ascending score list in memory, and
 * answers HTTP requests on loopback: handle rotates each body byte after the first two and XORs it
 * with the first, then, under the instance lock, answer picks by the last path segment: g.x
 * returns a page of scores, u.x registers or greets a name, p.x stores a comment, and any other
 * request checks the name's code and either inserts its score by rank or, for a score of -5,
 * returns the stored comment.
 */
public class ScoreServer {
	public final Map<String, String> codes = new HashMap<>();
	public final Map<String, String> comments = new HashMap<>();
	public final List<Object[]> scores = new ArrayList<>(); // name, score, time; ascending by score
	private final HttpServer server;

	public ScoreServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		new ScoreServer(Integer.parseInt(args[0]));
	}

	// the body is byte code0, byte code1, then each byte as the game's encodeByte codes it
	private void handle(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		int code0 = body[0], code1 = body[1];
		for (int i = 2; i < body.length; i++) {
			body[i] = (byte)((((body[i] & 0xff) >> (8 - code1)) | (body[i] << code1 & 0xff)) ^ code0);
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(body, 2, body.length - 2));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		String path = exchange.getRequestURI().getPath();
		synchronized (this) {
			answer(path.substring(path.lastIndexOf('/') + 1), in, out);
		}
		exchange.sendResponseHeaders(200, bytes.size());
		exchange.getResponseBody().write(bytes.toByteArray());
		exchange.close();
	}

	private void answer(String request, DataInputStream in, DataOutputStream out) throws IOException {
		if (request.equals("g.x")) {
			in.readShort();
			int page = in.readByte(), size = in.readByte();
			int first = Math.min(page * size, scores.size()), end = Math.min(first + size, scores.size());
			out.writeInt(299);
			out.writeInt(first);
			out.writeInt(end - first);
			for (Object[] row : scores.subList(first, end)) {
				out.writeUTF((String)row[0]);
				out.writeLong((Long)row[1]);
				out.writeLong((Long)row[2]);
			}
			return;
		}
		long score = 0, time = 0;
		if (request.equals("s.x")) {
			in.readShort();
			in.readShort();
			score = in.readLong();
			time = in.readLong();
		}
		String name = in.readUTF(), code = in.readUTF(), known = codes.get(name);
		if (request.equals("u.x") && known == null && name.length() > 0) {
			codes.put(name, code);
			out.writeInt(290);
			out.writeUTF("Welcome, " + name + ".");
		} else if (known == null) {
			out.writeInt(404);
			out.writeUTF("Unknown name " + name + ".");
		} else if (!known.equals(code)) {
			out.writeInt(403);
			out.writeUTF("Wrong code for " + name + ".");
		} else if (request.equals("u.x")) {
			out.writeInt(292);
			out.writeUTF("Hello again, " + name + ".");
		} else if (request.equals("p.x")) {
			comments.put(name, in.readUTF());
			out.writeInt(297);
			out.writeUTF("Thank you for your comment.");
		} else if (score == -5) {
			out.writeInt(280);
			out.writeUTF(comments.containsKey(name) ? "Your comment: " + comments.get(name) : "No comment yet.");
			out.writeUTF("Your comment:");
		} else {
			int rank = 0;
			while (rank < scores.size() && (Long)scores.get(rank)[1] <= score) {
				rank++;
			}
			scores.add(rank, new Object[] { name, score, time });
			out.writeInt(297);
			out.writeUTF("Your score is number " + (rank + 1) + ".");
		}
	}
}
