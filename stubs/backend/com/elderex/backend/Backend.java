// Replacement for the Elderex backend that can't be had: the <method>.php API the app's RestAPI calls,
// the restaurant finder and the Google Places lookups RestaurantFinder uses, all kept in memory.
package com.elderex.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class Backend {

	static class User {
		int id;
		String username = "", password, fbId, fbToken;
		String first = "", last = "", city = "", country = "", email = "", phone = "", age = "", gender = "", diet = "";
		String avatar, banner;
		Set<Integer> following = new LinkedHashSet<>();
		Set<Integer> fridgeR = new LinkedHashSet<>(), fridgeD = new LinkedHashSet<>();
	}

	static class Review {
		int uid, rating;
		String headline, body;
	}

	static class Restaurant {
		int id;
		String gid;
		JsonObject base;
		List<Dish> dishes = new ArrayList<>();
		List<Review> reviews = new ArrayList<>();
		Set<String> likes = new LinkedHashSet<>();
	}

	static class Dish {
		int id;
		Restaurant r;
		JsonObject base;
		List<Review> reviews = new ArrayList<>();
		Set<String> likes = new LinkedHashSet<>();
	}

	static class Crumb {
		int id, uid;
		Restaurant r;
		String type, photo, caption;
		long time;
		Set<String> likes = new LinkedHashSet<>();
		Set<Integer> reportedBy = new LinkedHashSet<>();
	}

	static class Booking {
		int id, uid, guests, smoking, outdoor;
		Restaurant r;
		String time, status = "P";
	}

	static class WaiterCall {
		int uid, table;
		Restaurant r;
		boolean active = true;
	}

	static class Message {
		int id, sender, receiver;
		String body, imageString, isImage;
		long time;
		boolean read;
	}

	/** A failed call: answered with code 1 and the message. */
	static class Fail extends RuntimeException {
		Fail(String message) {
			super(message);
		}
	}

	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	private final HttpServer server;
	private final Map<Integer, User> users = new TreeMap<>();
	private final Map<Integer, Restaurant> restaurants = new TreeMap<>();
	private final Map<Integer, Dish> dishes = new TreeMap<>();
	private final Map<Integer, Crumb> crumbs = new TreeMap<>();
	private final Map<Integer, Booking> bookings = new TreeMap<>();
	private final Map<Integer, Message> messages = new TreeMap<>();
	private final List<WaiterCall> waiterCalls = new ArrayList<>();
	private final Map<String, byte[]> pictures = new HashMap<>();
	private final List<JsonObject> locations = new ArrayList<>();
	private int nextUser = 1, nextRestaurant = 201, nextCrumb = 1, nextBooking = 1, nextMessage = 1, nextPicture = 1;

	private Backend() throws IOException {
		loadData();
		pictures.put("restaurant.png", png(320, 200, 0xC62828));
		pictures.put("dish.png", png(200, 200, 0x6D4C41));
		pictures.put("avatar.png", png(96, 96, 0x4A90D9));
		pictures.put("banner.png", png(640, 240, 0x2E7D32));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public static Backend start() {
		try {
			return new Backend();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	// ---------------------------------------------------------------- data file

	private void loadData() throws IOException {
		JsonObject data = JsonParser.parseString(Files.readString(Paths.get("stubs/backend/com/elderex/backend/restaurants.json"))).getAsJsonObject();
		for (JsonElement l : data.getAsJsonArray("locations"))
			locations.add(l.getAsJsonObject());
		for (JsonElement e : data.getAsJsonArray("restaurants")) {
			JsonObject o = e.getAsJsonObject();
			Restaurant r = new Restaurant();
			r.id = o.get("id").getAsInt();
			r.gid = o.get("google_id").getAsString();
			r.base = o;
			for (JsonElement de : o.getAsJsonArray("dishes")) {
				Dish d = new Dish();
				d.base = de.getAsJsonObject();
				d.id = d.base.get("id").getAsInt();
				d.r = r;
				r.dishes.add(d);
				dishes.put(d.id, d);
			}
			restaurants.put(r.id, r);
		}
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			if (path.equals("/img.php")) {
				byte[] b;
				synchronized (this) {
					b = pictures.get(q.getOrDefault("f", ""));
				}
				if (b == null)
					reply(ex, 404, "text/plain", "No such picture".getBytes(StandardCharsets.UTF_8));
				else
					reply(ex, 200, isPng(b) ? "image/png" : "image/jpeg", b);
			} else if (path.equals("/find_restaurants.php")) {
				reply(ex, 200, "application/json", find(q).getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/maps/api/place/details/json")) {
				reply(ex, 200, "application/json", details(q).getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/maps/api/place/autocomplete/json")) {
				reply(ex, 200, "application/json", autocomplete(q).getBytes(StandardCharsets.UTF_8));
			} else if (path.endsWith(".php") && ex.getRequestMethod().equals("POST")) {
				String method = path.substring(1, path.length() - 4);
				String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				JsonObject env = new JsonObject();
				try {
					String res = call(method, form(body));
					env.addProperty("code", 0);
					env.addProperty("response", res);
				} catch (Fail f) {
					env.addProperty("code", 1);
					env.addProperty("response", f.getMessage());
				}
				reply(ex, 200, "application/json", json(env).getBytes(StandardCharsets.UTF_8));
			} else {
				reply(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type.startsWith("image") ? type : type + "; charset=utf-8");
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null)
			for (String t : raw.split("&")) {
				int e = t.indexOf('=');
				if (!t.isEmpty())
					q.putIfAbsent(decode(e < 0 ? t : t.substring(0, e), true), e < 0 ? "" : decode(t.substring(e + 1), true));
			}
		return q;
	}

	/**
	 * Reads a URL-encoded form body as the app writes it (a leading '&' may occur).
	 * Empty values count as absent.
	 */
	static Map<String, String> form(String body) {
		Map<String, String> p = new HashMap<>();
		for (String t : body.split("&")) {
			int e = t.indexOf('=');
			String d = e < 0 ? "" : decode(t.substring(e + 1), true);
			if (!d.isEmpty())
				p.putIfAbsent(decode(t.substring(0, e), true), d);
		}
		return p;
	}

	/** Percent-decodes valid %XX escapes (UTF-8); '+' becomes a space only when plusIsSpace. */
	static String decode(String s, boolean plusIsSpace) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && hex(s, i + 1) && hex(s, i + 2)) {
				b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else if (c == '+' && plusIsSpace) {
				b.write(' ');
			} else {
				int cp = s.codePointAt(i);
				b.writeBytes(new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8));
				i += Character.charCount(cp) - 1;
			}
		}
		return b.toString(StandardCharsets.UTF_8);
	}

	private static boolean hex(String s, int i) {
		return i < s.length() && Character.digit(s.charAt(i), 16) >= 0;
	}

	// ---------------------------------------------------------------- API

	private static String need(Map<String, String> p, String key) {
		String v = p.get(key);
		if (v == null)
			throw new Fail("Missing " + key);
		return v;
	}

	private static int num(Map<String, String> p, String key) {
		try {
			return Integer.parseInt(need(p, key).trim());
		} catch (NumberFormatException e) {
			throw new Fail("Bad " + key);
		}
	}

	private static double dbl(Map<String, String> p, String key) {
		try {
			return Double.parseDouble(need(p, key).trim());
		} catch (NumberFormatException e) {
			throw new Fail("Bad " + key);
		}
	}

	private static String json(JsonElement e) {
		return GSON.toJson(e);
	}

	synchronized String call(String m, Map<String, String> p) {
		switch (m) {
		// account
		case "login":
			return json(user(auth(p)));
		case "login_fb": {
			String fbId = need(p, "fb_id"), token = need(p, "fb_token");
			User u = users.values().stream().filter(x -> fbId.equals(x.fbId)).findFirst().orElse(null);
			if (u == null) {
				u = newUser();
				u.fbId = fbId;
			}
			u.fbToken = token;
			return String.valueOf(u.id);
		}
		case "check_username":
			if (byName(need(p, "username")) != null)
				throw new Fail("Username already taken");
			return "Username available";
		case "add_user": {
			String name = need(p, "username"), password = need(p, "password");
			if (byName(name) != null)
				throw new Fail("Username already taken");
			if (byEmail(p.getOrDefault("email", "")) != null)
				throw new Fail("Email already registered");
			User u = newUser();
			u.username = name;
			u.password = password;
			profile(u, p);
			return json(user(u));
		}
		case "update_user": {
			User u = auth(p), other = byName(p.getOrDefault("username", ""));
			if (other != null && other != u)
				throw new Fail("Username already taken");
			u.username = p.getOrDefault("username", u.username);
			profile(u, p);
			return json(user(u));
		}
		case "update_diet":
			auth(p).diet = p.getOrDefault("diet", "");
			return "Diet updated";
		case "forgot_password": {
			String name = need(p, "username");
			User u = byName(name) != null ? byName(name) : byEmail(name);
			if (u == null)
				throw new Fail("No account found for " + name);
			return "A password reminder has been sent to " + (u.email.isEmpty() ? u.username : u.email);
		}
		case "change_password":
			auth(p).password = need(p, "new_password");
			return "Password changed";
		case "delete_user":
			delete(auth(p));
			return "Account deleted";
		case "get_user":
			return json(user(userById(p, "user_id")));
		case "get_user_pictures": {
			User u = userById(p, "user_id");
			JsonArray a = new JsonArray();
			a.add(picture("A", u.avatar != null ? u.avatar : "/img.php?f=avatar.png"));
			a.add(picture("B", u.banner != null ? u.banner : "/img.php?f=banner.png"));
			return json(a);
		}
		case "set_avatar": {
			User u = auth(p);
			return u.avatar = store(p);
		}
		case "set_user_banner": {
			User u = auth(p);
			return u.banner = store(p);
		}
		// people
		case "follow": {
			User u = auth(p), t = userById(p, "user_id");
			if (t == u)
				throw new Fail("You can't follow yourself");
			u.following.add(t.id);
			return "You are following " + t.username;
		}
		case "unfollow": {
			User u = auth(p), t = userById(p, "user_id");
			u.following.remove(t.id);
			return "You are no longer following " + t.username;
		}
		case "get_circle": {
			User u = userById(p, "user_id");
			JsonArray followers = new JsonArray(), following = new JsonArray();
			for (User x : users.values()) {
				if (x.following.contains(u.id))
					followers.add(user(x));
				if (u.following.contains(x.id))
					following.add(user(x));
			}
			JsonObject o = new JsonObject();
			o.add("followers", followers);
			o.add("following", following);
			return json(o);
		}
		case "get_people":
			return json(people(p));
		// restaurants and dishes
		case "get_restaurant":
			return json(one(place(byGid(need(p, "restaurant_id")))));
		case "get_menu": {
			Restaurant r = restaurants.get(num(p, "restaurant_id"));
			if (r == null)
				throw new Fail("Unknown restaurant");
			JsonArray a = new JsonArray();
			for (Dish d : r.dishes)
				a.add(dish(d));
			return json(a);
		}
		case "get_dish":
			return json(one(dish(dishById(p, "id"))));
		case "add_review": {
			User u = auth(p);
			Review rv = new Review();
			rv.uid = u.id;
			rv.rating = num(p, "rating");
			if (rv.rating < 1 || rv.rating > 5)
				throw new Fail("Rating must be 1 to 5");
			rv.headline = p.getOrDefault("headline", "");
			rv.body = p.getOrDefault("body", "");
			if (!p.getOrDefault("dish_id", "0").equals("0"))
				dishById(p, "dish_id").reviews.add(rv);
			else
				byGid(need(p, "restaurant_google_id")).reviews.add(rv);
			return "Review added";
		}
		case "like":
		case "unlike": {
			User u = auth(p);
			Set<String> likes;
			if (p.containsKey("crumb_id")) {
				Crumb c = crumbs.get(num(p, "crumb_id"));
				if (c == null)
					throw new Fail("Unknown crumb");
				likes = c.likes;
			} else if (!p.getOrDefault("dish_id", "0").equals("0"))
				likes = dishById(p, "dish_id").likes;
			else
				likes = byGid(need(p, "restaurant_id")).likes;
			if (m.equals("like"))
				likes.add(String.valueOf(u.id));
			else
				likes.remove(String.valueOf(u.id));
			return m.equals("like") ? "Liked" : "Unliked";
		}
		case "check_in": {
			User u = auth(p);
			Restaurant r = restaurantFor(p);
			addCrumb(u, r, "checkin", null, null);
			return "Checked in at " + str(r, "name");
		}
		// fridge
		case "add_restaurant_to_fridge": {
			User u = auth(p);
			Restaurant r = restaurantFor(p);
			u.fridgeR.add(r.id);
			return str(r, "name") + " is in your fridge";
		}
		case "remove_restaurant_from_fridge": {
			User u = auth(p);
			Restaurant r = byGid(need(p, "restaurant_google_id"));
			u.fridgeR.remove(r.id);
			return str(r, "name") + " was removed from your fridge";
		}
		case "add_dish_to_fridge": {
			User u = auth(p);
			Dish d = dishById(p, "dish_id");
			u.fridgeD.add(d.id);
			return d.base.get("name").getAsString() + " is in your fridge";
		}
		case "remove_dish_from_fridge": {
			User u = auth(p);
			Dish d = dishById(p, "dish_id");
			u.fridgeD.remove(d.id);
			return d.base.get("name").getAsString() + " was removed from your fridge";
		}
		case "cleanup_fridge": {
			User u = auth(p);
			u.fridgeR.clear();
			u.fridgeD.clear();
			return "Your fridge is empty";
		}
		case "get_fridge_restaurants": {
			JsonArray a = new JsonArray();
			for (int id : userById(p, "user_id").fridgeR)
				a.add(place(restaurants.get(id)));
			return json(a);
		}
		case "get_fridge_dishes": {
			JsonArray a = new JsonArray();
			for (int id : userById(p, "user_id").fridgeD)
				a.add(dish(dishes.get(id)));
			return json(a);
		}
		// bookings and waiter
		case "add_booking":
			return addBooking(auth(p), p);
		case "get_bookings": {
			User u = auth(p);
			JsonArray a = new JsonArray();
			for (Booking b : bookings.values())
				if (b.uid == u.id) {
					JsonObject o = new JsonObject();
					o.addProperty("id", b.id);
					o.addProperty("google_id", b.r.gid);
					o.addProperty("restaurant_name", str(b.r, "name"));
					o.addProperty("address", str(b.r, "address"));
					o.addProperty("guests", b.guests);
					o.addProperty("visit_time", b.time);
					o.addProperty("status", b.status);
					o.addProperty("smoking", b.smoking);
					o.addProperty("outdoor", b.outdoor);
					a.add(o);
				}
			return json(a);
		}
		case "cancel_booking": {
			User u = auth(p);
			Booking b = bookings.get(num(p, "booking_id"));
			if (b == null || b.uid != u.id)
				throw new Fail("Unknown booking");
			if (b.status.equals("C"))
				throw new Fail("This booking is already closed");
			b.status = "C";
			return "Booking cancelled";
		}
		case "call_waiter": {
			User u = auth(p);
			Restaurant r = byGid(need(p, "restaurant_id"));
			if (!"Y".equals(str(r, "is_elderex")))
				throw new Fail(str(r, "name") + " does not take waiter calls");
			WaiterCall w = new WaiterCall();
			w.uid = u.id;
			w.r = r;
			w.table = num(p, "table_id");
			waiterCalls.add(w);
			return "A waiter is coming to table " + w.table;
		}
		case "cancel_waiter_call": {
			User u = auth(p);
			Restaurant r = byGid(need(p, "restaurant_id"));
			int table = p.containsKey("table_id") ? num(p, "table_id") : 0;
			boolean any = false;
			for (WaiterCall w : waiterCalls)
				if (w.active && w.uid == u.id && w.r == r && (table == 0 || w.table == table)) {
					w.active = false;
					any = true;
				}
			if (!any)
				throw new Fail("No waiter call to cancel");
			return "Waiter call cancelled";
		}
		// crumbs
		case "get_crumb": {
			User u = auth(p);
			List<Crumb> list = new ArrayList<>();
			for (Crumb c : crumbs.values())
				if ((c.uid == u.id || u.following.contains(c.uid)) && !c.reportedBy.contains(u.id))
					list.add(c);
			return json(crumbPage(list, p.containsKey("offset") ? num(p, "offset") : 0, p.containsKey("rows") ? num(p, "rows") : 0));
		}
		case "get_friend_crumb": {
			User u = auth(p), f = userById(p, "friend_id");
			List<Crumb> list = new ArrayList<>();
			for (Crumb c : crumbs.values())
				if (c.uid == f.id && !c.reportedBy.contains(u.id))
					list.add(c);
			return json(crumbPage(list, 0, 0));
		}
		case "remove_crumb": {
			User u = auth(p);
			Crumb c = crumbs.get(num(p, "crumb_id"));
			if (c == null || c.uid != u.id)
				throw new Fail("You can only remove your own crumbs");
			crumbs.remove(c.id);
			return "Crumb removed";
		}
		case "report_crumb": {
			User u = auth(p);
			Crumb c = crumbs.get(num(p, "crumb_id"));
			if (c == null)
				throw new Fail("Unknown crumb");
			c.reportedBy.add(u.id);
			return "Crumb reported";
		}
		case "add_picture": {
			User u = auth(p);
			Restaurant r = p.containsKey("restaurant_id") ? byGid(p.get("restaurant_id")) : null;
			String path = store(p);
			addCrumb(u, r, "photo", path, p.getOrDefault("caption", ""));
			return path;
		}
		// chat
		case "get_chats": {
			User u = auth(p);
			JsonArray a = new JsonArray();
			for (Message msg : messages.values())
				if (msg.sender == u.id || msg.receiver == u.id)
					a.add(message(msg, u));
			return json(a);
		}
		case "get_messages": {
			User u = auth(p), o = userById(p, "receiver_id");
			int lastId = p.containsKey("last_id") ? num(p, "last_id") : 0;
			JsonArray a = new JsonArray();
			for (Message msg : messages.values())
				if (msg.id > lastId && (msg.sender == u.id && msg.receiver == o.id || msg.sender == o.id && msg.receiver == u.id)) {
					a.add(message(msg, u));
					if (msg.receiver == u.id)
						msg.read = true;
				}
			return json(a);
		}
		case "send_message": {
			User u = auth(p), o = userById(p, "receiver_id");
			Message msg = new Message();
			msg.body = p.getOrDefault("body", "");
			msg.imageString = p.getOrDefault("image_string", "");
			if (msg.body.isEmpty() && msg.imageString.isEmpty())
				throw new Fail("Empty message");
			msg.id = nextMessage++;
			msg.sender = u.id;
			msg.receiver = o.id;
			msg.isImage = "Y".equals(p.get("is_image")) ? "Y" : "N";
			msg.time = System.currentTimeMillis();
			messages.put(msg.id, msg);
			return String.valueOf(msg.id);
		}
		default:
			throw new Fail("Unknown method " + m);
		}
	}

	// ---------------------------------------------------------------- users

	private User newUser() {
		User u = new User();
		u.id = nextUser++;
		users.put(u.id, u);
		return u;
	}

	private User byName(String name) {
		return users.values().stream().filter(u -> !u.username.isEmpty() && u.username.equalsIgnoreCase(name)).findFirst().orElse(null);
	}

	private User byEmail(String email) {
		return users.values().stream().filter(u -> !u.email.isEmpty() && u.email.equalsIgnoreCase(email)).findFirst().orElse(null);
	}

	private User byToken(String token) {
		return users.values().stream().filter(u -> token.equals(u.fbToken)).findFirst().orElse(null);
	}

	/** The caller: by fb_token when sent, otherwise by username (or email) and password. */
	private User auth(Map<String, String> p) {
		String token = p.get("fb_token"), name = p.getOrDefault("username", "");
		User u = token != null ? byToken(token) : byName(name) != null ? byName(name) : byEmail(name);
		if (u == null || token == null && (u.password == null || !u.password.equals(p.get("password"))))
			throw new Fail("Wrong username or password");
		return u;
	}

	private User userById(Map<String, String> p, String key) {
		User u = users.get(num(p, key));
		if (u == null)
			throw new Fail("User does not exist");
		return u;
	}

	private static void profile(User u, Map<String, String> p) {
		u.first = p.getOrDefault("first_name", u.first);
		u.last = p.getOrDefault("last_name", u.last);
		u.city = p.getOrDefault("city", u.city);
		u.country = p.getOrDefault("country", u.country);
		u.email = p.getOrDefault("email", u.email);
		u.phone = p.getOrDefault("phone", u.phone);
		u.age = p.getOrDefault("age", u.age);
		u.gender = p.getOrDefault("gender", u.gender);
	}

	private void delete(User u) {
		users.remove(u.id);
		String id = String.valueOf(u.id);
		for (User x : users.values())
			x.following.remove(u.id);
		crumbs.values().removeIf(c -> c.uid == u.id);
		bookings.values().removeIf(b -> b.uid == u.id);
		waiterCalls.removeIf(w -> w.uid == u.id);
		for (Crumb c : crumbs.values())
			c.likes.remove(id);
		for (Restaurant r : restaurants.values()) {
			r.likes.remove(id);
			r.reviews.removeIf(rv -> rv.uid == u.id);
		}
		for (Dish d : dishes.values()) {
			d.likes.remove(id);
			d.reviews.removeIf(rv -> rv.uid == u.id);
		}
	}

	private JsonObject user(User u) {
		JsonObject o = new JsonObject();
		o.addProperty("id", String.valueOf(u.id));
		String[] keys = { "username", "first_name", "last_name", "city", "country", "email", "phone", "age", "gender", "diet" };
		String[] values = { u.username, u.first, u.last, u.city, u.country, u.email, u.phone, u.age, u.gender, u.diet };
		for (int i = 0; i < keys.length; i++)
			o.addProperty(keys[i], values[i]);
		if (u.avatar != null)
			o.addProperty("image", u.avatar);
		if (u.banner != null)
			o.addProperty("banner", u.banner);
		o.addProperty("followers_count", users.values().stream().filter(x -> x.following.contains(u.id)).count());
		o.addProperty("following_count", u.following.stream().filter(users::containsKey).count());
		return o;
	}

	private static String displayName(User u) {
		String name = (u.first + " " + u.last).trim();
		return name.isEmpty() ? u.username : name;
	}

	private JsonArray people(Map<String, String> p) {
		JsonArray a = new JsonArray();
		if (p.containsKey("name")) {
			String q = p.get("name").trim().toLowerCase();
			if (q.isEmpty())
				throw new Fail("Missing name");
			for (User u : users.values())
				if (u.username.toLowerCase().contains(q) || (u.first + " " + u.last).toLowerCase().contains(q))
					a.add(user(u));
		} else {
			List<String> phones = new ArrayList<>();
			for (String ph : need(p, "phones").split(","))
				if (digits(ph).length() >= 6)
					phones.add(digits(ph));
			for (User u : users.values()) {
				String mine = digits(u.phone);
				if (mine.length() >= 6 && phones.stream().anyMatch(ph -> ph.endsWith(mine) || mine.endsWith(ph)))
					a.add(user(u));
			}
		}
		return a;
	}

	/** A phone number's digits without trunk zeros, so "07700 900123" matches "+44 7700 900123". */
	private static String digits(String phone) {
		return phone.replaceAll("\\D", "").replaceFirst("^0+", "");
	}

	private static JsonObject picture(String type, String path) {
		JsonObject o = new JsonObject();
		o.addProperty("type", type);
		o.addProperty("filename", path);
		return o;
	}

	/** Stores the sent base64 picture and gives its path. */
	private String store(Map<String, String> p) {
		byte[] b;
		try {
			b = Base64.getDecoder().decode(need(p, "picture"));
		} catch (IllegalArgumentException e) {
			throw new Fail("The picture could not be read");
		}
		String ext = isPng(b) ? "png" : "jpg";
		String name = "u" + (nextPicture++) + "." + ext;
		pictures.put(name, b);
		return "/img.php?f=" + name;
	}

	private static boolean isPng(byte[] b) {
		return b.length > 4 && b[0] == (byte) 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
	}

	private static byte[] png(int w, int h, int rgb) {
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				im.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(im, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- restaurants and dishes

	private Restaurant byGid(String gid) {
		for (Restaurant r : restaurants.values())
			if (r.gid.equals(gid))
				return r;
		throw new Fail("Unknown restaurant");
	}

	private Dish dishById(Map<String, String> p, String key) {
		Dish d = dishes.get(num(p, key));
		if (d == null)
			throw new Fail("Unknown dish");
		return d;
	}

	/** The restaurant named by restaurant_google_id; one the data doesn't know is made from name/address/lat/lon. */
	private Restaurant restaurantFor(Map<String, String> p) {
		String gid = need(p, "restaurant_google_id");
		for (Restaurant r : restaurants.values())
			if (r.gid.equals(gid))
				return r;
		Restaurant r = new Restaurant();
		r.id = nextRestaurant++;
		r.gid = gid;
		r.base = new JsonObject();
		r.base.addProperty("name", need(p, "name"));
		r.base.addProperty("address", p.getOrDefault("address", ""));
		r.base.addProperty("lat", dbl(p, "lat"));
		r.base.addProperty("lon", dbl(p, "lon"));
		r.base.addProperty("is_elderex", "N");
		restaurants.put(r.id, r);
		return r;
	}

	private static String str(Restaurant r, String key) {
		return r.base.has(key) ? r.base.get(key).getAsString() : "";
	}

	private static JsonArray one(JsonObject o) {
		JsonArray a = new JsonArray();
		a.add(o);
		return a;
	}

	private static double score(JsonObject base, List<Review> reviews) {
		double sum = base.has("score") ? base.get("score").getAsDouble() : 3;
		for (Review rv : reviews)
			sum += rv.rating;
		return Math.round(sum / (1 + reviews.size()) * 10) / 10.0;
	}

	private JsonArray fridges(boolean dish, int id) {
		JsonArray a = new JsonArray();
		for (User u : users.values())
			if ((dish ? u.fridgeD : u.fridgeR).contains(id))
				a.add(String.valueOf(u.id));
		return a;
	}

	private static JsonArray strings(Set<String> s) {
		JsonArray a = new JsonArray();
		s.forEach(a::add);
		return a;
	}

	private JsonArray reviews(List<Review> list) {
		JsonArray a = new JsonArray();
		for (Review rv : list) {
			User u = users.get(rv.uid);
			JsonObject o = new JsonObject();
			o.addProperty("user_id", String.valueOf(rv.uid));
			o.addProperty("id", String.valueOf(rv.uid));
			o.addProperty("first_name", u.first);
			o.addProperty("last_name", u.last);
			o.addProperty("displayname", displayName(u));
			o.addProperty("headline", rv.headline);
			o.addProperty("body", rv.body);
			o.addProperty("rating", rv.rating);
			if (u.avatar != null)
				o.addProperty("image", u.avatar);
			a.add(o);
		}
		return a;
	}

	private JsonObject place(Restaurant r) {
		JsonObject o = new JsonObject();
		for (String k : new String[] { "name", "address", "description", "cuisine", "price_range", "is_elderex", "opening",
				"closure", "phone", "image", "lat", "lon", "indoor", "outdoor", "nonsmoking", "smoking" })
			if (r.base.has(k))
				o.add(k, r.base.get(k));
		o.addProperty("id", r.id);
		o.addProperty("google_id", r.gid);
		o.addProperty("score", score(r.base, r.reviews));
		o.add("reviews", reviews(r.reviews));
		o.add("promotions", r.base.has("promotions") ? r.base.get("promotions").deepCopy() : new JsonArray());
		o.add("likes", strings(r.likes));
		o.add("fridges", fridges(false, r.id));
		return o;
	}

	private JsonObject dish(Dish d) {
		JsonObject o = new JsonObject();
		for (String k : new String[] { "name", "description", "price", "currency", "category", "diet", "in_stock" })
			if (d.base.has(k))
				o.add(k, d.base.get(k));
		o.addProperty("id", d.id);
		o.addProperty("image", "/img.php?f=dish.png");
		o.addProperty("score", score(d.base, d.reviews));
		o.addProperty("google_id", d.r.gid);
		o.addProperty("restaurant_name", str(d.r, "name"));
		o.add("reviews", reviews(d.reviews));
		JsonArray promos = new JsonArray();
		if (d.r.base.has("promotions"))
			for (JsonElement e : d.r.base.getAsJsonArray("promotions"))
				if (e.getAsJsonObject().get("meal_id").getAsInt() == d.id)
					promos.add(e.deepCopy());
		o.add("promotions", promos);
		o.add("likes", strings(d.likes));
		o.add("fridges", fridges(true, d.id));
		return o;
	}

	// ---------------------------------------------------------------- bookings

	private String addBooking(User u, Map<String, String> p) {
		Restaurant r = restaurants.get(num(p, "restaurant_id"));
		if (r == null)
			throw new Fail("Unknown restaurant");
		if (!"Y".equals(str(r, "is_elderex")))
			throw new Fail(str(r, "name") + " does not take bookings");
		Booking b = new Booking();
		b.guests = num(p, "guests");
		if (b.guests < 1 || b.guests > 30)
			throw new Fail("Bookings are for 1 to 30 guests");
		Date when;
		SimpleDateFormat df = new SimpleDateFormat("yyyy-M-d H:mm");
		df.setLenient(false);
		try {
			when = df.parse(need(p, "visit_time"));
		} catch (ParseException e) {
			throw new Fail("Bad visit_time");
		}
		Calendar c = Calendar.getInstance();
		c.setTime(when);
		if (!openAt(r, c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)))
			throw new Fail(str(r, "name") + " is closed at that time");
		b.id = nextBooking++;
		b.uid = u.id;
		b.r = r;
		b.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(when);
		b.smoking = p.containsKey("smoking") ? num(p, "smoking") : 0;
		b.outdoor = p.containsKey("outdoor") ? num(p, "outdoor") : 0;
		bookings.put(b.id, b);
		return String.valueOf(b.id);
	}

	private static int minutes(String hhmm) {
		String[] t = hhmm.split(":");
		return Integer.parseInt(t[0].trim()) * 60 + Integer.parseInt(t[1].trim());
	}

	/** Open at minute-of-day t, from opening (incl.) to closure (excl.), across midnight if need be. */
	private static boolean openAt(Restaurant r, int t) {
		String open = str(r, "opening"), close = str(r, "closure");
		if (open.isEmpty() || close.isEmpty())
			return true;
		int o = minutes(open), c = minutes(close);
		return c > o ? t >= o && t < c : t >= o || t < c;
	}

	// ---------------------------------------------------------------- crumbs

	private void addCrumb(User u, Restaurant r, String type, String photo, String caption) {
		Crumb c = new Crumb();
		c.id = nextCrumb++;
		c.uid = u.id;
		c.r = r;
		c.type = type;
		c.photo = photo;
		c.caption = caption;
		c.time = System.currentTimeMillis();
		crumbs.put(c.id, c);
	}

	/** Newest first; rows <= 0 means all. */
	private JsonArray crumbPage(List<Crumb> list, int offset, int rows) {
		list.sort(Comparator.comparingLong((Crumb c) -> c.time).thenComparingInt(c -> c.id).reversed());
		JsonArray a = new JsonArray();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		for (int i = Math.max(offset, 0); i < list.size() && (rows <= 0 || i < offset + rows); i++) {
			Crumb c = list.get(i);
			User u = users.get(c.uid);
			JsonObject o = new JsonObject();
			o.addProperty("crumb_id", String.valueOf(c.id));
			o.addProperty("id", String.valueOf(u.id));
			o.addProperty("username", u.username);
			o.addProperty("displayname", displayName(u));
			o.addProperty("name", c.r == null ? "" : str(c.r, "name"));
			o.addProperty("address", c.r == null ? "" : str(c.r, "address"));
			if (c.r != null)
				o.addProperty("google_id", c.r.gid);
			o.addProperty("visit_time", df.format(new Date(c.time)));
			o.add("likes", strings(c.likes));
			o.addProperty("type", c.type);
			if (c.photo != null)
				o.addProperty("photo", c.photo);
			if (c.caption != null)
				o.addProperty("caption", c.caption);
			if (u.avatar != null)
				o.addProperty("image", u.avatar);
			a.add(o);
		}
		return a;
	}

	// ---------------------------------------------------------------- chat

	private JsonObject message(Message m, User me) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		JsonObject o = new JsonObject();
		o.addProperty("id", String.valueOf(m.id));
		o.addProperty("sender_id", String.valueOf(m.sender));
		o.addProperty("receiver_id", String.valueOf(m.receiver));
		o.addProperty("body", m.body);
		o.addProperty("message_time", df.format(new Date(m.time)));
		o.addProperty("time_in_millis", m.time);
		o.addProperty("is_image", m.isImage);
		o.addProperty("image_string", m.imageString);
		o.addProperty("is_read", m.read);
		o.addProperty("is_received", m.receiver == me.id);
		return o;
	}

	// ---------------------------------------------------------------- finder and places

	private static double metres(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/**
	 * Restaurants within range metres of lat/lon, nearest first, whose name, cuisine, description,
	 * address or dishes hold every keyword word, of the cuisine, at the price level (1-3) and open at
	 * the time (HH:mm).
	 */
	private synchronized String find(Map<String, String> q) {
		double lat = Double.parseDouble(q.getOrDefault("lat", "")), lon = Double.parseDouble(q.getOrDefault("lon", ""));
		double range = q.containsKey("range") && !q.get("range").isEmpty() ? Double.parseDouble(q.get("range")) : 2000;
		String keyword = q.getOrDefault("keyword", "").toLowerCase().trim();
		String cuisine = q.getOrDefault("cuisine", "").toLowerCase().trim();
		String level = q.getOrDefault("price", ""), time = q.getOrDefault("time", "");
		List<Restaurant> hits = new ArrayList<>();
		for (Restaurant r : restaurants.values()) {
			double d = metres(lat, lon, r.base.get("lat").getAsDouble(), r.base.get("lon").getAsDouble());
			String price = r.base.has("price_range") ? r.base.get("price_range").getAsString() : "2";
			StringBuilder text = new StringBuilder();
			for (String k : new String[] { "name", "cuisine", "description", "address" })
				text.append(str(r, k).toLowerCase()).append(' ');
			for (Dish dish : r.dishes)
				text.append(dish.base.get("name").getAsString().toLowerCase()).append(' ');
			boolean words = true;
			for (String w : keyword.split("\\s+"))
				words &= text.indexOf(w) >= 0;
			if (d <= range && words && str(r, "cuisine").toLowerCase().contains(cuisine)
					&& (level.isEmpty() || level.equals(price)) && (time.isEmpty() || openAt(r, minutes(time))))
				hits.add(r);
		}
		hits.sort(Comparator.comparingDouble(r -> metres(lat, lon, r.base.get("lat").getAsDouble(), r.base.get("lon").getAsDouble())));
		JsonArray a = new JsonArray();
		for (Restaurant r : hits)
			a.add(place(r));
		return json(a);
	}

	/** Places details: a chosen location to coordinates. */
	private String details(Map<String, String> q) {
		// The reply holds only result.geometry.location and no status field, and a placeid that no
		// location has gives an empty object. The Google Places details API also sends a status
		// ("OK" or an error status) and a full place result. The key parameter is never read here,
		// whereas Google rejects a request without a valid key.
		JsonObject o = new JsonObject();
		for (JsonObject l : locations)
			if (l.get("place_id").getAsString().equals(q.getOrDefault("placeid", ""))) {
				JsonObject loc = new JsonObject(), geometry = new JsonObject(), result = new JsonObject();
				loc.add("lat", l.get("lat"));
				loc.add("lng", l.get("lng"));
				geometry.add("location", loc);
				result.add("geometry", geometry);
				o.add("result", result);
			}
		return json(o);
	}

	/** Places autocomplete over the known locations. */
	private String autocomplete(Map<String, String> q) {
		// Predictions come only from the locations in the data file, found by a substring match on
		// their description, and the reply has no status field. Google's autocomplete also sends a
		// status, such as "ZERO_RESULTS" when nothing matches, and more fields for each
		// prediction.
		String input = q.getOrDefault("input", "").toLowerCase().trim();
		JsonArray predictions = new JsonArray();
		for (JsonObject l : locations)
			if (!input.isEmpty() && l.get("description").getAsString().toLowerCase().contains(input)) {
				JsonObject pr = new JsonObject();
				pr.add("description", l.get("description"));
				pr.add("place_id", l.get("place_id"));
				predictions.add(pr);
			}
		JsonObject o = new JsonObject();
		o.add("predictions", predictions);
		return json(o);
	}
}
