package stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the news API server, which can't be had here. It serves every path the app calls
 * under /1/ on 127.0.0.1 and keeps users, tokens and content in memory, the content loaded from a
 * JSON data file ({"terms", "users", "touzibaos", "lives", "push_messages"}). Every answer is
 * computed from that store and the request. It is the billing authority too: every account is
 * unpaid, and only a call of setPaid (no HTTP route, no data-file field) makes one paid.
 *
 * Run on its own: java stub.ApiServer PORT DATA_FILE
 */
public class ApiServer {

	private static final int PAGE = 10;
	private static final long DAY = 24L * 60 * 60 * 1000;

	private static class User {
		long id;
		String email, nickname, phone_no, password, token;
		boolean paid;
	}

	private final HttpServer server;
	private final JsonObject data;
	private final List<User> users = new ArrayList<User>();
	/** Tokens replaced by a later sign-in of the same user. */
	private final List<String> replacedTokens = new ArrayList<String>();

	public ApiServer(int port, File dataFile) throws IOException {
		data = JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
		if (data.has("users")) {
			for (JsonElement e : data.getAsJsonArray("users")) {
				JsonObject u = e.getAsJsonObject();
				addUser(str(u, "email"), str(u, "nickname"), str(u, "phone_no"), str(u, "password"));
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/1/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				answer(exchange, 500, "{\"error\":\"server error\"}");
			}
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The billing authority's own switch, for tests only. */
	public synchronized void setPaid(String nickname, boolean paid) {
		findUser(nickname).paid = paid;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring("/1/".length());
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		if ("POST".equals(exchange.getRequestMethod())) {
			InputStream in = exchange.getRequestBody();
			query.putAll(parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
		}
		User user = userOfToken(query.get("access_token"));
		boolean replaced = replacedTokens.contains(query.get("access_token"));
		if (path.equals("touzibaos/terms")) {
			answer(exchange, 200, data.get("terms").toString());
		} else if (path.equals("touzibaos/latest")) {
			if (replaced) {
				answer(exchange, 401, error("login in another place"));
				return;
			}
			JsonArray issues = new JsonArray();
			JsonArray all = sortedNewestFirst(data.getAsJsonArray("touzibaos"));
			for (int i = 0; i < all.size() && i < PAGE; i++) {
				JsonObject issue = all.get(i).getAsJsonObject().deepCopy();
				if (i == 0 && (user == null || !user.paid)) {
					issue.add("sections", new JsonArray());
				}
				issues.add(issue);
			}
			JsonObject o = new JsonObject();
			o.addProperty("access_token", user == null ? "" : user.token);
			o.add("touzibaos", issues);
			answer(exchange, 200, o.toString());
		} else if (path.equals("touzibaos/today")) {
			if (user == null || !user.paid) {
				answer(exchange, 403, "{\"error\":\"only premium\"}");
				return;
			}
			JsonObject o = new JsonObject();
			o.addProperty("access_token", user.token);
			o.add("touzibao", sortedNewestFirst(data.getAsJsonArray("touzibaos")).get(0));
			answer(exchange, 200, o.toString());
		} else if (path.equals("users/sign_in")) {
			User u = findUser(query.get("nickname"));
			if (u == null || !u.password.equals(query.get("password"))) {
				answer(exchange, 401, error("用户名或密码错误"));
				return;
			}
			if (u.token != null) {
				replacedTokens.add(u.token);
			}
			u.token = UUID.randomUUID().toString();
			answer(exchange, 200, account(u));
		} else if (path.equals("users/sign_up")) {
			signUp(exchange, query);
		} else if (path.equals("users/account")) {
			if (user == null) {
				answer(exchange, 401, error("请重新登录"));
			} else {
				answer(exchange, 200, account(user));
			}
		} else if (path.equals("stock_lives")) {
			JsonArray lives = new JsonArray();
			for (JsonElement e : page(data.getAsJsonArray("lives"), query, PAGE)) {
				JsonObject live = e.getAsJsonObject().deepCopy();
				live.remove("talks");
				lives.add(live);
			}
			JsonObject o = new JsonObject();
			o.add("lives", lives);
			answer(exchange, 200, o.toString());
		} else if (path.startsWith("stock_lives/")) {
			long id = Long.parseLong(path.substring("stock_lives/".length()));
			for (JsonElement e : data.getAsJsonArray("lives")) {
				if (e.getAsJsonObject().get("id").getAsLong() == id) {
					JsonObject live = e.getAsJsonObject().deepCopy();
					live.remove("user_name");
					live.add("talks", page(live.getAsJsonArray("talks"), query, PAGE));
					JsonObject o = new JsonObject();
					o.add("live", live);
					answer(exchange, 200, o.toString());
					return;
				}
			}
			answer(exchange, 404, error("not found"));
		} else if (path.equals("push_messages")) {
			int count = query.containsKey("count") ? Integer.parseInt(query.get("count")) : PAGE;
			JsonArray messages = new JsonArray();
			for (JsonElement e : page(data.getAsJsonArray("push_messages"), query, count)) {
				JsonObject m = new JsonObject();
				for (Map.Entry<String, JsonElement> field : e.getAsJsonObject().entrySet()) {
					m.addProperty(field.getKey(), field.getValue().getAsString());
				}
				messages.add(m);
			}
			JsonObject o = new JsonObject();
			o.add("push_messages", messages);
			answer(exchange, 200, o.toString());
		} else {
			answer(exchange, 404, error("not found"));
		}
	}

	private void signUp(HttpExchange exchange, Map<String, String> form) throws IOException {
		String email = form.getOrDefault("email", "");
		String nickname = form.getOrDefault("nickname", "");
		String phone = form.getOrDefault("phone_no", "");
		String password = form.getOrDefault("password", "");
		String confirmation = form.containsKey("password_confirmation") ? form.get("password_confirmation") : form.get("password_confirmed");
		JsonObject errors = new JsonObject();
		if (email.isEmpty() && phone.isEmpty()) {
			errors.addProperty("email", "邮箱或手机号不能为空");
		} else if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			errors.addProperty("email", "邮箱格式不正确");
		} else if (!email.isEmpty() && findUser(email) != null) {
			errors.addProperty("email", "邮箱已被注册");
		}
		if (nickname.isEmpty()) {
			errors.addProperty("nickname", "昵称不能为空");
		} else if (findUser(nickname) != null) {
			errors.addProperty("nickname", "昵称已被使用");
		}
		if (!phone.isEmpty() && findUser(phone) != null) {
			errors.addProperty("phone_no", "手机号已被注册");
		}
		if (password.length() < 6 || password.length() > 20) {
			errors.addProperty("password", "密码长度须6-20个字符");
		} else if (!password.equals(confirmation)) {
			errors.addProperty("password_confirmation", "两次输入的密码不同");
		}
		if (errors.size() > 0) {
			JsonObject o = new JsonObject();
			o.add("error", errors);
			answer(exchange, 401, o.toString());
			return;
		}
		User u = addUser(email, nickname, phone, password);
		u.token = UUID.randomUUID().toString();
		answer(exchange, 200, account(u));
	}

	private User addUser(String email, String nickname, String phone, String password) {
		User u = new User();
		u.id = users.size() + 1;
		u.email = email;
		u.nickname = nickname;
		u.phone_no = phone;
		u.password = password;
		users.add(u);
		return u;
	}

	/** By nickname, e-mail or phone. */
	private User findUser(String name) {
		for (User u : users) {
			if (name != null && !name.isEmpty() && (name.equals(u.nickname) || name.equals(u.email) || name.equals(u.phone_no))) {
				return u;
			}
		}
		return null;
	}

	private User userOfToken(String token) {
		for (User u : users) {
			if (token != null && token.equals(u.token)) {
				return u;
			}
		}
		return null;
	}

	private String account(User u) {
		long now = System.currentTimeMillis();
		Map<String, Object> userInfo = new HashMap<String, Object>();
		userInfo.put("user_id", String.valueOf(u.id));
		userInfo.put("nickname", u.nickname);
		userInfo.put("email", u.email);
		Map<String, Object> alert = new HashMap<String, Object>();
		alert.put("today", now);
		alert.put("count_down_days_alert", u.paid ? 30 : 0);
		Map<String, Object> plan = new HashMap<String, Object>();
		plan.put("is_valid", u.paid);
		plan.put("plan_type", u.paid ? 1 : 0);
		plan.put("expiry_at", u.paid ? now + 30 * DAY : 0);
		plan.put("last_payment_at", u.paid ? now : 0);
		plan.put("last_activated_from", "");
		plan.put("alert", alert);
		Map<String, Object> account = new HashMap<String, Object>();
		account.put("user_info", userInfo);
		account.put("touzibao_account", plan);
		account.put("trade_num", "");
		account.put("access_token", u.token);
		return new Gson().toJson(account);
	}

	/** Newest first, then since_id (id greater than) or max_id (id less than), at most count. */
	private static JsonArray page(JsonArray items, Map<String, String> query, int count) {
		JsonArray result = new JsonArray();
		for (JsonElement e : sortedNewestFirst(items)) {
			long id = e.getAsJsonObject().get("id").getAsLong();
			if (query.containsKey("since_id") && id <= Long.parseLong(query.get("since_id"))
					|| query.containsKey("max_id") && id >= Long.parseLong(query.get("max_id"))) {
				continue;
			}
			if (result.size() < count) {
				result.add(e);
			}
		}
		return result;
	}

	private static JsonArray sortedNewestFirst(JsonArray items) {
		List<JsonElement> list = new ArrayList<JsonElement>();
		items.forEach(list::add);
		list.sort((a, b) -> Long.compare(b.getAsJsonObject().get("id").getAsLong(), a.getAsJsonObject().get("id").getAsLong()));
		JsonArray sorted = new JsonArray();
		list.forEach(sorted::add);
		return sorted;
	}

	private static Map<String, String> parse(String form) {
		Map<String, String> map = new HashMap<String, String>();
		if (form != null && !form.isEmpty()) {
			for (String pair : form.split("&")) {
				int i = pair.indexOf('=');
				String key = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
				map.put(key, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	private static String str(JsonObject o, String key) {
		return o.has(key) ? o.get(key).getAsString() : "";
	}

	private static String error(String text) {
		JsonObject o = new JsonObject();
		o.addProperty("error", text);
		return o.toString();
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		ApiServer server = new ApiServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("API stand-in on 127.0.0.1:" + server.getPort());
	}
}
