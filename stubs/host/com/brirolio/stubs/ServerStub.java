// Stand-in for the operation and course server and the store page (DESIGN §4): answers from stubs/data
// on 127.0.0.1, and lets tests read the requests and change what it serves.
package com.brirolio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ServerStub {
	public HttpServer server;
	public File dir;
	public String base;
	// "METHOD path?query" of each request, in order
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	public volatile String lastpost;
	public volatile String storeversion = "1.0";
	// ms to wait before each answer
	public volatile long delay;
	// course code -> fields served over the course's own (e.g. "creation", "size")
	public final Map<String, Map<String, Object>> override = new HashMap<>();
	List<Object> operations, courses;
	Map<Object, Object> users = new HashMap<>();
	ExecutorService pool = Executors.newCachedThreadPool();

	public ServerStub() throws IOException { this(new File("stubs/data"), 0); }

	@SuppressWarnings("unchecked")
	public ServerStub(File dir, int port) throws IOException {
		this.dir = dir;
		operations = (List<Object>) parse(read("operations.json"));
		courses = (List<Object>) parse(read("courses.json"));
		for (Object o : operations)
			for (Object u : (List<Object>) ((Map<String, Object>) o).get("users"))
				users.put(((Map<?, ?>) u).get("Id"), u);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(pool);
		server.createContext("/", this::handle);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void setstoreversion(String v) { storeversion = v; }

	public void stop() { server.stop(0); pool.shutdownNow(); }

	String read(String name) throws IOException { return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8); }

	@SuppressWarnings("unchecked")
	void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getRawQuery();
		requests.add(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
		Map<String, String> q = new HashMap<>();
		if (query != null)
			for (String kv : query.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		byte[] body = null;
		String type = "application/json";
		if (delay > 0) try { Thread.sleep(delay); } catch (InterruptedException e) { }
		List<Object> res = new ArrayList<>();
		Map<String, Object> op = null;
		for (Object o : operations)
			if (((Map<?, ?>) o).get("code").equals(q.get("operation"))) op = (Map<String, Object>) o;
		if (path.equals("/derbylist.php") || path.equals("/derbygiveteam.php")) {
			if (op != null && (path.equals("/derbygiveteam.php") || "DEFINITION".equals(q.get("login"))))
				res.add(Map.of("Team", op.get("launch")));
			else if (op != null)
				for (Object u : (List<Object>) op.get("users")) {
					Object rec = users.get(((Map<?, ?>) u).get("Id"));
					if (((Map<?, ?>) rec).get("Login").equals(q.get("login"))) res.add(rec);
				}
		}
		else if (path.equals("/derbychange.php") && ex.getRequestMethod().equals("POST")) {
			lastpost = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<?, ?> rec = (Map<?, ?>) parse(lastpost);
			users.put(rec.get("Id"), rec);
			res.add(rec);
		}
		else if (path.equals("/parcours.php")) {
			for (Object o : courses) {
				Map<String, Object> c = new LinkedHashMap<>((Map<String, Object>) o);
				if (!c.get("code").equals(q.get("code"))) continue;
				c.put("link", base + "/zip/" + c.get("name") + ".zip");
				c.put("size", zip((String) c.get("name")).length);
				c.putAll(override.getOrDefault(c.get("code"), Map.of()));
				res.add(c);
			}
		}
		else if (path.startsWith("/zip/") && path.endsWith(".zip") && new File(dir, path.substring(5, path.length() - 4)).isDirectory()) {
			body = zip(path.substring(5, path.length() - 4));
			type = "application/zip";
		}
		else if (path.equals("/store/apps/details") && q.containsKey("id")) {
			body = ("<html><body><div>Current Version</div><span>" + storeversion + "</span></body></html>").getBytes(StandardCharsets.UTF_8);
			type = "text/html";
		}
		else {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		if (body == null) body = json(res).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	// The course folder, files at the root and tiles/ kept; sorted with fixed times so the size is stable.
	public byte[] zip(String name) throws IOException {
		Path root = new File(dir, name).toPath();
		List<Path> files = new ArrayList<>();
		try (java.util.stream.Stream<Path> s = Files.walk(root)) { s.filter(Files::isRegularFile).sorted().forEach(files::add); }
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(bo)) {
			for (Path f : files) {
				ZipEntry e = new ZipEntry(root.relativize(f).toString().replace('\\', '/'));
				e.setTime(1704067200000L);
				z.putNextEntry(e);
				z.write(Files.readAllBytes(f));
				z.closeEntry();
			}
		}
		return bo.toByteArray();
	}

	// Small JSON reader and writer (objects, arrays, strings, numbers, true/false/null).
	static Object parse(String s) { return new Object() {
		int p;
		void ws() { while (p < s.length() && Character.isWhitespace(s.charAt(p))) p++; }
		Object val() {
			ws();
			char c = s.charAt(p);
			if (c == '{' || c == '[') {
				Map<String, Object> m = new LinkedHashMap<>();
				List<Object> l = new ArrayList<>();
				p++; ws();
				if (s.charAt(p) == (c == '{' ? '}' : ']')) { p++; return c == '{' ? m : l; }
				do {
					if (c == '[') l.add(val());
					else { String k = (String) val(); ws(); p++; m.put(k, val()); }
					ws();
				} while (s.charAt(p++) == ',');
				return c == '{' ? m : l;
			}
			if (c == '"') {
				StringBuilder b = new StringBuilder();
				while ((c = s.charAt(++p)) != '"') {
					if (c == '\\') {
						c = s.charAt(++p);
						if (c == 'u') { c = (char) Integer.parseInt(s.substring(p + 1, p + 5), 16); p += 4; }
						else if (c == 'n') c = '\n';
						else if (c == 't') c = '\t';
						else if (c == 'r') c = '\r';
					}
					b.append(c);
				}
				p++;
				return b.toString();
			}
			int q = p;
			while (p < s.length() && ",}] \t\r\n".indexOf(s.charAt(p)) < 0) p++;
			String t = s.substring(q, p);
			if (t.equals("null")) return null;
			if (t.equals("true") || t.equals("false")) return Boolean.valueOf(t);
			return t.matches("-?\\d+") ? (Object) Long.valueOf(t) : (Object) Double.valueOf(t);
		}
	}.val(); }

	static String json(Object o) {
		if (o instanceof Map) {
			StringJoiner j = new StringJoiner(",", "{", "}");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) j.add(json(e.getKey()) + ":" + json(e.getValue()));
			return j.toString();
		}
		if (o instanceof List) {
			StringJoiner j = new StringJoiner(",", "[", "]");
			for (Object v : (List<?>) o) j.add(json(v));
			return j.toString();
		}
		// Only backslash, quote and newline are escaped here; a tab or other control character is
		// written as it is, which standard JSON requires to be escaped.
		if (o instanceof String) return "\"" + ((String) o).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
		return String.valueOf(o);
	}

	public static void main(String[] a) throws IOException {
		ServerStub s = new ServerStub(new File(a.length > 0 ? a[0] : "stubs/data"), a.length > 1 ? Integer.parseInt(a[1]) : 0);
		System.out.println(s.base);
	}
}
