/*
 * Stand-in for the Talrora data-store server, which can't be had here. A small HTTP server (JDK
 * com.sun.net.httpserver and Jackson 1.9) that does the real work in memory for exactly the
 * requests that the library sends: users and store tokens, JSON objects, files, sequences, push
 * targets and opens, and the "-;key.op.value;" query conditions. Every answer with a body is a
 * top-level JSON object sent as "Content-Type: application/json" (files' bytes aside), errors
 * included. It listens on 127.0.0.1 only.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.codehaus.jackson.map.ObjectMapper;

public final class TalroraServer {

	private static TalroraServer sInstance;

	private final HttpServer mServer;
	private final ObjectMapper mMapper = new ObjectMapper();
	/** "kind/ds/app[/collection]" to object id to object (users, JSON objects, file metadata). */
	private final Map<String, Map<String, Map<String, Object>>> mCollections = new HashMap<>();
	/** "ds/app/collection/id" to a file's bytes. */
	private final Map<String, byte[]> mFileBytes = new HashMap<>();
	/** store token to "ds/app/userId". */
	private final Map<String, String> mTokens = new HashMap<>();
	private final Map<String, Long> mSequences = new HashMap<>();
	/** "ds/app/regid" to the target's attributes. */
	private final Map<String, Object> mPushTargets = new HashMap<>();
	private final List<Map<String, Object>> mOpens = new ArrayList<>();
	private final List<String> mRequests = new ArrayList<>();

	/** A request the server refuses: its status and message become the JSON error answer. */
	private static final class Refusal extends Exception {
		final int mStatus;

		Refusal(int status, String message) {
			super(message);
			mStatus = status;
		}
	}

	/** Starts the server once on a free port of 127.0.0.1 and returns it. */
	public static synchronized TalroraServer start() throws IOException {
		if (sInstance == null) {
			sInstance = new TalroraServer();
		}
		return sInstance;
	}

	private TalroraServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	/** The base URL, e.g. http://127.0.0.1:12345. */
	public String url() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	/** Each request received, as "METHOD /path?query". */
	public synchronized List<String> requests() {
		return new ArrayList<>(mRequests);
	}

	/** The attributes a push target was stored with, or null when it isn't registered. */
	public synchronized Object pushTarget(String ds, String app, String regid) {
		return mPushTargets.get(ds + "/" + app + "/" + regid);
	}

	/** The "opened" records received, oldest first. */
	public synchronized List<Map<String, Object>> opens() {
		return new ArrayList<>(mOpens);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			byte[] body = readAll(ex.getRequestBody());
			Object answer;
			synchronized (this) {
				String query = ex.getRequestURI().getRawQuery();
				mRequests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + (query == null ? "" : "?" + query));
				answer = route(ex, body);
			}
			if (answer instanceof byte[]) {
				send(ex, 200, (byte[]) answer);
			} else if (answer != null) {
				Map<?, ?> map = (Map<?, ?>) answer;
				int status = map.containsKey("__status") ? (Integer) map.remove("__status") : 200;
				ex.getResponseHeaders().set("Content-Type", "application/json");
				send(ex, status, mMapper.writeValueAsBytes(map));
			} else {
				ex.sendResponseHeaders(204, -1);
			}
		} catch (Refusal r) {
			Map<String, Object> error = new LinkedHashMap<>();
			error.put("_status", r.mStatus);
			error.put("_message", r.getMessage());
			ex.getResponseHeaders().set("Content-Type", "application/json");
			send(ex, r.mStatus, mMapper.writeValueAsBytes(error));
		} catch (RuntimeException e) {
			send(ex, 500, new byte[0]);
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	/** Returns a Map (JSON answer; "__status" sets a status other than 200), byte[] or null (204). */
	private Object route(HttpExchange ex, byte[] body) throws Refusal, IOException {
		String token = ex.getRequestHeaders().getFirst("X-TALRORA-TOKEN");
		if (token == null || token.isEmpty()) {
			throw new Refusal(401, "X-TALRORA-TOKEN is missing.");
		}
		// /v1/<kind>/<ds>/<app>/... ; push has one more level (gcm or analytics)
		List<String> path = new ArrayList<>(Arrays.asList(ex.getRequestURI().getPath().split("/")));
		path.remove(0);
		if (path.size() < 4 || !"v1".equals(path.get(0))) {
			throw new Refusal(404, "Unknown path.");
		}
		String kind = path.get(1);
		if ("push".equals(kind)) {
			path.remove(1);
		}
		String scope = path.get(2) + "/" + path.get(3);
		List<String> rest = path.subList(4, path.size());
		String proc = param(ex.getRequestURI().getRawQuery(), "proc");
		String method = ex.getRequestMethod();
		switch (kind) {
		case "usr":
			return users(scope, rest, method, proc, token, body, ex);
		case "tkn":
			return tokens(scope, rest, proc, token, body);
		case "dat":
			return jsonData(scope, rest, method, proc, body, ex);
		case "bin":
			return files(scope, rest, method, proc, ex, body);
		case "seq":
			return sequence(scope, rest, method, proc, body);
		case "push":
			return push(scope, path.get(1), rest, proc, body);
		default:
			throw new Refusal(404, "Unknown path.");
		}
	}

	private static String param(String query, String name) {
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith(name + "=")) {
					return pair.substring(name.length() + 1);
				}
			}
		}
		return "";
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> json(byte[] body) throws Refusal {
		try {
			return body.length == 0 ? new LinkedHashMap<>() : mMapper.readValue(body, LinkedHashMap.class);
		} catch (IOException e) {
			throw new Refusal(400, "Malformed JSON.");
		}
	}

	private Map<String, Map<String, Object>> collection(String name) {
		return mCollections.computeIfAbsent(name, k -> new LinkedHashMap<>());
	}

	private static Map<String, Object> created(Map<String, Object> answer, HttpExchange ex, String id) {
		String location = "http://" + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI().getPath();
		ex.getResponseHeaders().set("Location", location + (id == null ? "" : "/" + id));
		answer.put("__status", 201);
		return answer;
	}

	private static String newId() {
		return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
	}

	private static Map<String, Object> copy(Map<String, Object> object) {
		return new LinkedHashMap<>(object);
	}

	// ---- users and tokens ----

	@SuppressWarnings("unchecked")
	private Object users(String scope, List<String> rest, String method, String proc, String token, byte[] body,
			HttpExchange ex) throws Refusal {
		Map<String, Map<String, Object>> users = collection("usr/" + scope);
		Map<String, Object> data = json(body);
		if (rest.isEmpty() && "create".equals(proc)) {
			if (data.get("authData") instanceof Map) {
				return snsLogIn(scope, users, (Map<String, Object>) data.get("authData"), ex);
			}
			String loginId = (String) data.get("login_id");
			for (Map<String, Object> user : users.values()) {
				if (loginId != null && loginId.equals(user.get("login_id"))) {
					throw new Refusal(409, "The login id is taken.");
				}
			}
			String id = newId();
			data.put("_id", id);
			users.put(id, data);
			return created(publicUser(data), ex, id);
		}
		if (rest.size() != 1) {
			throw new Refusal(404, "Unknown path.");
		}
		String id = rest.get(0);
		Map<String, Object> user = users.get(id);
		if (user == null) {
			throw new Refusal(404, "No such user.");
		}
		if (!(scope + "/" + id).equals(mTokens.get(token))) {
			throw new Refusal(401, "The store token is not this user's.");
		}
		if ("get".equals(proc) && "GET".equals(method)) {
			return publicUser(user);
		}
		if ("patch".equals(proc)) {
			Object unset = data.remove("$unset");
			user.putAll(data);
			if (unset instanceof List) {
				for (Object key : (List<Object>) unset) {
					user.remove(key);
				}
			}
			return publicUser(user);
		}
		if ("delete".equals(proc)) {
			users.remove(id);
			mTokens.values().removeIf(owner -> owner.equals(scope + "/" + id));
			return null;
		}
		throw new Refusal(400, "Unknown proc.");
	}

	private Object snsLogIn(String scope, Map<String, Map<String, Object>> users, Map<String, Object> authData,
			HttpExchange ex) throws Refusal {
		if (authData.size() != 1 || !(authData.values().iterator().next() instanceof Map)) {
			throw new Refusal(400, "authData takes one provider.");
		}
		String provider = authData.keySet().iterator().next();
		Object snsId = ((Map<?, ?>) authData.get(provider)).get("id");
		if (snsId == null) {
			throw new Refusal(400, "The auth data has no id.");
		}
		String key = provider + ":" + snsId;
		Map<String, Object> user = null;
		for (Map<String, Object> candidate : users.values()) {
			if (key.equals(candidate.get("_sns"))) {
				user = candidate;
			}
		}
		boolean isNew = user == null;
		if (isNew) {
			user = new LinkedHashMap<>();
			user.put("_id", newId());
			user.put("_sns", key);
			users.put((String) user.get("_id"), user);
		}
		user.put("authData", authData);
		Map<String, Object> answer = publicUser(user);
		answer.put("_token", newToken(scope, (String) user.get("_id")));
		return isNew ? created(answer, ex, (String) user.get("_id")) : answer;
	}

	private String newToken(String scope, String userId) {
		String token = UUID.randomUUID().toString();
		mTokens.put(token, scope + "/" + userId);
		return token;
	}

	private static Map<String, Object> publicUser(Map<String, Object> user) {
		Map<String, Object> answer = copy(user);
		answer.remove("pw");
		answer.remove("_sns");
		return answer;
	}

	private Object tokens(String scope, List<String> rest, String proc, String token, byte[] body) throws Refusal {
		if (rest.isEmpty() && "create".equals(proc)) {
			Map<String, Object> data = json(body);
			for (Map<String, Object> user : collection("usr/" + scope).values()) {
				if (data.get("login_id") != null && data.get("login_id").equals(user.get("login_id"))
						&& data.get("pw") != null && data.get("pw").equals(user.get("pw"))) {
					Map<String, Object> answer = new LinkedHashMap<>();
					answer.put("_token", newToken(scope, (String) user.get("_id")));
					answer.put("user_id", user.get("_id"));
					answer.put("__status", 201);
					return answer;
				}
			}
			throw new Refusal(401, "Wrong login id or password.");
		}
		if (rest.equals(Collections.singletonList("_self")) && "delete".equals(proc)) {
			if (mTokens.remove(token) == null) {
				throw new Refusal(401, "Unknown store token.");
			}
			return null;
		}
		throw new Refusal(404, "Unknown path.");
	}

	// ---- JSON data ----

	private Object jsonData(String scope, List<String> rest, String method, String proc, byte[] body,
			HttpExchange ex) throws Refusal {
		if (rest.isEmpty()) {
			throw new Refusal(404, "No collection.");
		}
		Map<String, Map<String, Object>> objects = collection("dat/" + scope + "/" + rest.get(0));
		String id = rest.size() > 1 ? rest.get(1) : null;
		if (id != null && id.startsWith("-;")) {
			List<String[]> terms = parseQuery(id);
			if ("GET".equals(method)) {
				return selected(objects, terms);
			}
			if ("DELETE".equals(method)) {
				objects.values().removeIf(object -> matches(object, terms));
				return null;
			}
		}
		switch (method + " " + rest.size() + " " + proc) {
		case "POST 1 ": {
			Map<String, Object> data = json(body);
			String newId = data.get("_id") == null ? newId() : String.valueOf(data.get("_id"));
			if (objects.containsKey(newId)) {
				throw new Refusal(409, "The object exists.");
			}
			data.put("_id", newId);
			objects.put(newId, data);
			return created(copy(data), ex, newId);
		}
		case "PUT 2 ": {
			Map<String, Object> data = json(body);
			data.put("_id", id);
			boolean isNew = objects.put(id, data) == null;
			return isNew ? created(copy(data), ex, null) : copy(data);
		}
		case "POST 2 patch":
			existing(objects, id).putAll(json(body));
			objects.get(id).put("_id", id);
			return copy(objects.get(id));
		case "GET 2 ":
			return copy(existing(objects, id));
		case "DELETE 2 ":
			existing(objects, id);
			objects.remove(id);
			return null;
		case "DELETE 3 ":
			if (!existing(objects, id).containsKey(rest.get(2))) {
				throw new Refusal(404, "No such field.");
			}
			objects.get(id).remove(rest.get(2));
			return null;
		default:
			throw new Refusal(400, "Unknown request.");
		}
	}

	private static Map<String, Object> existing(Map<String, Map<String, Object>> objects, String id) throws Refusal {
		Map<String, Object> object = objects.get(id);
		if (object == null) {
			throw new Refusal(404, "No such object.");
		}
		return object;
	}

	private Map<String, Object> selected(Map<String, Map<String, Object>> objects, List<String[]> terms) {
		List<Object> found = new ArrayList<>();
		for (Map<String, Object> object : objects.values()) {
			if (matches(object, terms)) {
				found.add(copy(object));
			}
		}
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("_objs", found);
		answer.put("_total", found.size());
		return answer;
	}

	// ---- files ----

	private Object files(String scope, List<String> rest, String method, String proc, HttpExchange ex, byte[] body)
			throws Refusal {
		if (rest.isEmpty()) {
			throw new Refusal(404, "No collection.");
		}
		String name = scope + "/" + rest.get(0);
		Map<String, Map<String, Object>> files = collection("bin/" + name);
		String id = rest.size() > 1 ? rest.get(1) : null;
		if (id != null && id.startsWith("-;") && "GET".equals(method)) {
			return selected(files, parseQuery(id));
		}
		switch (method + " " + rest.size() + " " + proc) {
		case "POST 1 ": {
			Map<String, Object> parts = multipart(ex, body);
			String newId = parts.get("_id") == null ? newId() : new String((byte[]) parts.get("_id"), StandardCharsets.UTF_8);
			if (files.containsKey(newId)) {
				throw new Refusal(409, "The file exists.");
			}
			return created(storeFile(files, name, newId, parts), ex, newId);
		}
		case "PUT 2 ": {
			boolean isNew = !files.containsKey(id);
			Map<String, Object> meta = storeFile(files, name, id, multipart(ex, body));
			return isNew ? created(meta, ex, null) : meta;
		}
		case "POST 2 patch":
			existing(files, id);
			return storeFile(files, name, id, multipart(ex, body));
		case "GET 2 ":
			return copy(existing(files, id));
		case "GET 3 ":
			if (!"_bin".equals(rest.get(2))) {
				throw new Refusal(404, "Unknown path.");
			}
			ex.getResponseHeaders().set("Content-Type", (String) existing(files, id).get("_type"));
			return mFileBytes.get(name + "/" + id);
		case "DELETE 2 ":
			existing(files, id);
			files.remove(id);
			mFileBytes.remove(name + "/" + id);
			return null;
		default:
			throw new Refusal(400, "Unknown request.");
		}
	}

	/** Stores the parts over the file's earlier metadata; answers the metadata. */
	private Map<String, Object> storeFile(Map<String, Map<String, Object>> files, String name, String id,
			Map<String, Object> parts) throws Refusal {
		byte[] data = (byte[]) parts.get("_file");
		if (data == null || data.length == 0) {
			throw new Refusal(400, "No file data.");
		}
		Map<String, Object> meta = files.containsKey(id) ? files.get(id) : new LinkedHashMap<>();
		meta.put("_id", id);
		meta.put("_type", "application/octet-stream");
		for (String field : new String[] { "_filename", "_type", "_tags" }) {
			if (parts.get(field) != null) {
				meta.put(field, new String((byte[]) parts.get(field), StandardCharsets.UTF_8));
			}
		}
		if (meta.get("_tags") instanceof String) {
			meta.put("_tags", Arrays.asList(((String) meta.get("_tags")).trim().split("\\s+")));
		}
		meta.put("_size", data.length);
		files.put(id, meta);
		mFileBytes.put(name + "/" + id, data);
		return copy(meta);
	}

	/** Splits a multipart/form-data body into its parts' names and bytes. */
	private static Map<String, Object> multipart(HttpExchange ex, byte[] body) throws Refusal {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		int at = type == null ? -1 : type.indexOf("boundary=");
		if (at < 0) {
			throw new Refusal(400, "Not multipart.");
		}
		byte[] delimiter = ("--" + type.substring(at + 9).split(";")[0].replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
		Map<String, Object> parts = new HashMap<>();
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int headersStart = start + delimiter.length + 2;
			int next = indexOf(body, delimiter, headersStart);
			if (next < 0) {
				break;
			}
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
			String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
			int nameAt = headers.indexOf("name=\"");
			String partName = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
			parts.put(partName, Arrays.copyOfRange(body, headersEnd + 4, next - 2));
			start = next;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	// ---- sequences ----

	private Object sequence(String scope, List<String> rest, String method, String proc, byte[] body) throws Refusal {
		if (rest.size() != 1) {
			throw new Refusal(404, "Unknown path.");
		}
		String key = scope + "/" + rest.get(0);
		if ("POST".equals(method) && "add".equals(proc)) {
			Object value = json(body).get("value");
			if (value != null && !(value instanceof Number)) {
				throw new Refusal(400, "value takes a number.");
			}
			mSequences.merge(key, value == null ? 1L : ((Number) value).longValue(), Long::sum);
		} else if (!"GET".equals(method) || !mSequences.containsKey(key)) {
			throw new Refusal(404, "No such sequence.");
		}
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("value", mSequences.get(key));
		return answer;
	}

	// ---- push ----

	private Object push(String scope, String service, List<String> rest, String proc, byte[] body) throws Refusal {
		Map<String, Object> data = json(body);
		if ("gcm".equals(service) && rest.equals(Collections.singletonList("_target"))) {
			String key = scope + "/" + data.get("regid");
			if (data.get("regid") == null) {
				throw new Refusal(400, "regid is missing.");
			}
			if ("put".equals(proc)) {
				mPushTargets.put(key, data.containsKey("attr") ? data.get("attr") : new LinkedHashMap<>());
				return null;
			}
			if ("delete".equals(proc)) {
				if (mPushTargets.remove(key) == null) {
					throw new Refusal(404, "No such target.");
				}
				return null;
			}
		}
		if ("analytics".equals(service) && rest.equals(Collections.singletonList("_open")) && "put".equals(proc)) {
			if (!(data.get("pushId") instanceof Number)) {
				throw new Refusal(400, "pushId is missing.");
			}
			mOpens.add(data);
			return null;
		}
		throw new Refusal(404, "Unknown path.");
	}

	// ---- query conditions ----

	/** "-;key.op.value;..." to {key, op, value} terms; 400 on a term that can't be read. */
	private static List<String[]> parseQuery(String part) throws Refusal {
		List<String[]> terms = new ArrayList<>();
		for (String term : part.substring(2).split(";")) {
			if (term.isEmpty()) {
				continue;
			}
			int dot = term.indexOf('.');
			int dot2 = dot < 0 ? -1 : term.indexOf('.', dot + 1);
			if (dot2 < 0) {
				throw new Refusal(400, "Bad condition: " + term);
			}
			String op = term.substring(dot + 1, dot2);
			if (!Arrays.asList("exist", "eq", "neq", "is", "isn", "lt", "lte", "gt", "gte", "sw", "nsw", "in",
					"wic", "wib", "wip").contains(op)) {
				throw new Refusal(400, "Unknown operator: " + op);
			}
			String[] parsed = { term.substring(0, dot), op, term.substring(dot2 + 1) };
			if (op.startsWith("wi")) {
				coordinates(parsed[2], op);
			}
			terms.add(parsed);
		}
		return terms;
	}

	private static double[] coordinates(String value, String op) throws Refusal {
		String[] items = value.split(",");
		int need = "wic".equals(op) ? 3 : "wib".equals(op) ? 4 : -1;
		if ((need > 0 && items.length != need) || (need < 0 && (items.length < 6 || items.length % 2 != 0))) {
			throw new Refusal(400, "Bad coordinates: " + value);
		}
		double[] numbers = new double[items.length];
		try {
			for (int i = 0; i < items.length; i++) {
				numbers[i] = Double.parseDouble(items[i]);
			}
		} catch (NumberFormatException e) {
			throw new Refusal(400, "Bad coordinates: " + value);
		}
		return numbers;
	}

	private static boolean matches(Map<String, Object> object, List<String[]> terms) {
		for (String[] term : terms) {
			if (!matches(object.get(term[0]), term[1], term[2])) {
				return false;
			}
		}
		return true;
	}

	/** A value with an "n" suffix is a number; any other value is a string. */
	private static Object typed(String value) {
		if (value.endsWith("n")) {
			try {
				return Double.valueOf(value.substring(0, value.length() - 1));
			} catch (NumberFormatException e) {
				return value;
			}
		}
		return value;
	}

	private static boolean matches(Object field, String op, String value) {
		try {
			switch (op) {
			case "exist":
				return (field != null) == "1".equals(value);
			case "eq":
				return same(field, typed(value));
			case "neq":
				return !same(field, typed(value));
			case "is":
				return Boolean.valueOf(value).equals(field);
			case "isn":
				return !Boolean.valueOf(value).equals(field);
			case "lt":
				return compare(field, typed(value)) < 0;
			case "lte":
				return compare(field, typed(value)) <= 0;
			case "gt":
				return compare(field, typed(value)) > 0;
			case "gte":
				return compare(field, typed(value)) >= 0;
			case "sw":
				return field instanceof String && ((String) field).startsWith(value);
			case "nsw":
				return !(field instanceof String && ((String) field).startsWith(value));
			case "in":
				for (String item : value.split(",")) {
					if (same(field, typed(item))) {
						return true;
					}
				}
				return false;
			default:
				return withIn(field, op, coordinates(value, op));
			}
		} catch (Refusal | ClassCastException e) {
			return false;
		}
	}

	private static boolean same(Object field, Object value) {
		if (field instanceof List) {
			for (Object item : (List<?>) field) {
				if (same(item, value)) {
					return true;
				}
			}
			return false;
		}
		if (field instanceof Number && value instanceof Number) {
			return ((Number) field).doubleValue() == ((Number) value).doubleValue();
		}
		return field instanceof String && field.equals(value);
	}

	/** Numbers with numbers, strings with strings; anything else doesn't compare (ClassCastException). */
	private static int compare(Object field, Object value) {
		if (field instanceof Number && value instanceof Number) {
			return Double.compare(((Number) field).doubleValue(), ((Number) value).doubleValue());
		}
		return ((String) field).compareTo((String) value);
	}

	/** field is [longitude, latitude]; circles take a radius in metres. */
	private static boolean withIn(Object field, String op, double[] area) {
		List<?> point = (List<?>) field;
		double lon = ((Number) point.get(0)).doubleValue();
		double lat = ((Number) point.get(1)).doubleValue();
		if ("wic".equals(op)) {
			double dLat = Math.toRadians(lat - area[1]);
			double dLon = Math.toRadians(lon - area[0]);
			double h = Math.pow(Math.sin(dLat / 2), 2)
					+ Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(area[1])) * Math.pow(Math.sin(dLon / 2), 2);
			return 2 * 6371000 * Math.asin(Math.sqrt(h)) <= area[2];
		}
		if ("wib".equals(op)) {
			return lon >= Math.min(area[0], area[2]) && lon <= Math.max(area[0], area[2])
					&& lat >= Math.min(area[1], area[3]) && lat <= Math.max(area[1], area[3]);
		}
		boolean inside = false;
		for (int i = 0, j = area.length - 2; i < area.length; j = i, i += 2) {
			if ((area[i + 1] > lat) != (area[j + 1] > lat)
					&& lon < (area[j] - area[i]) * (lat - area[i + 1]) / (area[j + 1] - area[i + 1]) + area[i]) {
				inside = !inside;
			}
		}
		return inside;
	}
}
