// Replacement for the listings server, which can't be had here: it answers the app's two form
// POSTs, INIT_URL (a region's categories and channels) and LISTING_URL (one channel's programmes),
// computing each answer from the request and listings.json beside it. It binds to the loopback
// address only. The README's start runs it; alone it starts with
// mvn -q test-compile exec:java -Dexec.mainClass=listings.ListingsServer -Dexec.classpathScope=test
package listings;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.JavaTypeMapper;

@SuppressWarnings("unchecked")
public class ListingsServer {

	private static final DateTimeFormatter TIME_KEY = DateTimeFormatter.ofPattern("yyyyMMddHHmm");

	private final JsonFactory jsonFactory = new JsonFactory();
	private final Map<String, Object> data;
	private final Clock clock;
	private final HttpServer server;

	/** Refuses a request with an HTTP status. */
	private static class Refused extends Exception {
		final int status;

		Refused(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private interface Answer {
		Object apply(Map<String, String> form, HttpExchange exchange) throws Refused;
	}

	/** Starts serving on the loopback address; the clock decides which programmes have finished. */
	public ListingsServer(int port, Clock clock) throws IOException {
		this.clock = clock;
		data = (Map<String, Object>) new JavaTypeMapper().read(
				jsonFactory.createJsonParser(ListingsServer.class.getResourceAsStream("listings.json")));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/init", exchange -> answer(exchange, this::init));
		server.createContext("/listing", exchange -> answer(exchange, this::listing));
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
		new ListingsServer(port, Clock.systemDefaultZone());
		System.out.println("Listings replacement listening on "
				+ InetAddress.getLoopbackAddress().getHostAddress() + ":" + port);
	}

	private void answer(HttpExchange exchange, Answer answer) throws IOException {
		int status = 200;
		Object body;
		try {
			if (!exchange.getRequestMethod().equals("POST")) {
				throw new Refused(405, "POST only");
			}
			body = answer.apply(readForm(exchange), exchange);
		} catch (Refused e) {
			status = e.status;
			body = e.getMessage();
		} catch (RuntimeException e) {
			status = 400;
			body = "Bad request: " + e;
		}
		exchange.getResponseHeaders().set("Content-Type",
				(status == 200 ? "application/json" : "text/plain") + "; charset=utf-8");
		exchange.sendResponseHeaders(status, 0);
		try (Writer out = new OutputStreamWriter(exchange.getResponseBody(), StandardCharsets.UTF_8)) {
			if (status == 200) {
				JsonGenerator generator = jsonFactory.createJsonGenerator(out);
				new JavaTypeMapper().writeAny(generator, body);
				generator.flush();
			} else {
				out.write((String) body);
			}
		}
	}

	private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
		Map<String, String> form = new LinkedHashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	/** The region's categories that hold channels, and its channels in channel-number order. */
	private Object init(Map<String, String> form, HttpExchange exchange) throws Refused {
		String region = form.get("bouquetId") + "_" + form.get("subbouquetId");
		Map<String, String> lineUp = (Map<String, String>) ((Map<String, Object>) data.get("regions")).get(region);
		if (lineUp == null) {
			throw new Refused(404, "Unknown region " + region);
		}
		String prefsRegion = cookieRegion(exchange.getRequestHeaders().getFirst("Cookie"));
		if (prefsRegion != null && !prefsRegion.equals(region)) {
			throw new Refused(400, "Cookie region " + prefsRegion + " differs from " + region);
		}
		List<Map<String, String>> channels = new ArrayList<>();
		for (Map<String, String> channel : (List<Map<String, String>>) data.get("channels")) {
			String number = lineUp.get(channel.get("channelid"));
			if (number != null) {
				Map<String, String> row = new LinkedHashMap<>(channel);
				row.put("channelno", number);
				channels.add(row);
			}
		}
		channels.sort(Comparator.comparingInt(c -> Integer.parseInt(c.get("channelno"))));
		List<Map<String, String>> genres = new ArrayList<>();
		for (Map<String, String> genre : (List<Map<String, String>>) data.get("genres")) {
			if (channels.stream().anyMatch(c -> c.get("epggenre").equals(genre.get("genreid")))) {
				genres.add(genre);
			}
		}
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("epggenre", genres);
		reply.put("channels", channels);
		return reply;
	}

	/** The region in an epg_channelPrefs cookie ("data = {...}", URL-encoded), or null without one. */
	private String cookieRegion(String cookieHeader) throws Refused {
		if (cookieHeader == null) {
			return null;
		}
		for (String cookie : cookieHeader.split(";")) {
			String[] nameValue = cookie.trim().split("=", 2);
			if (nameValue[0].equals("epg_channelPrefs") && nameValue.length == 2) {
				String prefs = URLDecoder.decode(nameValue[1], StandardCharsets.ISO_8859_1);
				try {
					Map<String, Object> json = (Map<String, Object>) new JavaTypeMapper().read(
							jsonFactory.createJsonParser(prefs.substring(prefs.indexOf('{'))));
					return (String) json.get("region");
				} catch (IOException | RuntimeException e) {
					throw new Refused(400, "Unreadable epg_channelPrefs cookie");
				}
			}
		}
		return null;
	}

	/**
	 * One channel's programmes that start within dur minutes of time. Each day's programmes are
	 * the channel's schedule laid over that day; each runs until the next one starts.
	 */
	private Object listing(Map<String, String> form, HttpExchange exchange) throws Refused {
		String channelId = form.get("channels");
		List<Map<String, String>> schedule = (List<Map<String, String>>) ((Map<String, Object>) data.get("schedules")).get(channelId);
		if (schedule == null) {
			throw new Refused(404, "Unknown channel " + channelId);
		}
		LocalDateTime from = LocalDateTime.parse(form.get("time"), TIME_KEY);
		LocalDateTime to = from.plusMinutes(Integer.parseInt(form.get("dur")));
		Instant now = clock.instant();
		List<Map<String, Object>> programmes = new ArrayList<>();
		for (LocalDate day = from.toLocalDate(); !day.isAfter(to.toLocalDate()); day = day.plusDays(1)) {
			for (int i = 0; i < schedule.size(); i++) {
				Map<String, String> slot = schedule.get(i);
				LocalDateTime start = day.atTime(LocalTime.parse(slot.get("at")));
				if (start.isBefore(from) || !start.isBefore(to)) {
					continue;
				}
				LocalDateTime end = i + 1 < schedule.size()
						? day.atTime(LocalTime.parse(schedule.get(i + 1).get("at")))
						: day.plusDays(1).atTime(LocalTime.parse(schedule.get(0).get("at")));
				ZonedDateTime zonedStart = start.atZone(clock.getZone());
				String status = !end.atZone(clock.getZone()).toInstant().isAfter(now) ? "finished"
						: zonedStart.toInstant().isAfter(now) ? "scheduled" : "onair";

				Map<String, Object> programme = new LinkedHashMap<>();
				programme.put("eventid", channelId + start.format(TIME_KEY));
				programme.put("title", slot.get("title"));
				programme.put("shortDesc", slot.get("shortDesc"));
				programme.put("start", String.valueOf(zonedStart.toInstant().toEpochMilli()));
				programme.put("genre", slot.get("genre"));
				programme.put("scheduleStatus", status);
				programme.put("sound", Map.of("v", slot.get("sound")));
				programme.put("parentalrating", Map.of("v", slot.get("rating")));
				programmes.add(programme);
			}
		}
		return Map.of("channels", Map.of("program", programmes));
	}
}
