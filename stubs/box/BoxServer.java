/*
 * Stand-in for the online music server box.zhangmen.baidu.com that the app calls; that server
 * can't be had here. A small HTTP server on the JDK alone, on port 80 of 127.0.0.1, answering the
 * app's requests from the data files beside it: charts.txt (category|chart id|chart name|isnew|
 * song ids), songs.txt (song id|Song-Singer$$Album|lyric id, 0 for none), the song files in
 * data/music/ID/ID.mp3 and the lyrics in bdlrc/L/100/L.lrc. Answers are XML in GBK.
 * Start: java stubs/box/BoxServer.java [folder of the data, default stubs/box]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BoxServer {
	private static Path root;
	private static List<String[]> charts;
	private static List<String[]> songs;

	public static void main(String[] args) throws IOException {
		root = Paths.get(args.length > 0 ? args[0] : "stubs/box").toAbsolutePath().normalize();
		charts = read("charts.txt");
		songs = read("songs.txt");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/x", BoxServer::query);
		server.createContext("/data/music/", BoxServer::file);
		server.createContext("/bdlrc/", BoxServer::file);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("music box stand-in on 127.0.0.1:80, data in " + root);
	}

	private static List<String[]> read(String name) throws IOException {
		return Files.readAllLines(root.resolve(name), StandardCharsets.UTF_8).stream()
				.filter(l -> !l.isBlank()).map(l -> l.split("\\|")).toList();
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String songData(String[] song) {
		return "<data><id>" + song[0] + "</id><name>" + xml(song[1]) + "</name></data>";
	}

	private static void query(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0)
				q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
		String op = q.getOrDefault("op", "");
		String title = q.getOrDefault("title", "");
		StringBuilder data = new StringBuilder();
		int count = 0;
		if (op.equals("3")) {
			for (String[] c : charts)
				if (c[0].equals(q.get("list_cat"))) {
					data.append("<data><id>").append(c[1]).append("</id><name>").append(xml(c[2]))
							.append("</name><tcount>").append(c[4].split(",").length)
							.append("</tcount><isnew>").append(c[3]).append("</isnew></data>");
					count++;
				}
		} else if (op.equals("22")) {
			for (String[] c : charts)
				if (c[1].equals(q.get("listid")))
					for (String id : c[4].split(","))
						for (String[] s : songs)
							if (s[0].equals(id)) {
								data.append(songData(s));
								count++;
							}
		} else if (op.equals("7") && !title.isEmpty()) {
			for (String[] s : songs)
				if (s[1].contains(title)) {
					data.append(songData(s));
					count++;
				}
		} else if (op.equals("12")) {
			for (String[] s : songs)
				if (s[1].equals(title)) {
					data.append("<url><encode>http://").append(ex.getRequestHeaders().getFirst("Host"))
							.append("/data/music/").append(s[0]).append("/</encode><decode>").append(s[0])
							.append(".mp3</decode><lrcid>").append(s[2]).append("</lrcid></url>");
					count = 1;
				}
		}
		byte[] body = ("<?xml version=\"1.0\" encoding=\"GBK\"?><result><count>" + count + "</count>" + data
				+ "</result>").getBytes("GBK");
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=GBK");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** Serves a file under the data folder, whole or the one byte range asked for. */
	private static void file(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Path file = root.resolve(path.substring(1)).normalize();
		if (!file.startsWith(root) || !Files.isRegularFile(file)) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r")) {
			long size = in.length(), start = 0, end = size - 1;
			int status = 200;
			Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
			if (m.matches()) {
				start = Long.parseLong(m.group(1));
				end = m.group(2).isEmpty() ? end : Math.min(end, Long.parseLong(m.group(2)));
				status = 206;
				ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + size);
			}
			ex.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/plain; charset=UTF-8");
			ex.sendResponseHeaders(status, end - start + 1);
			byte[] buffer = new byte[4096];
			in.seek(start);
			try (OutputStream out = ex.getResponseBody()) {
				for (long left = end - start + 1; left > 0;) {
					int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
					out.write(buffer, 0, n);
					left -= n;
				}
			}
		}
	}
}
