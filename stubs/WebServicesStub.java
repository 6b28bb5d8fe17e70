/*
 * Stand-in for the three web services ClearSky calls, which can't be reached here: OpenWeatherMap's
 * current weather (/data/2.5/weather), TimezoneDB (/) and Google's elevation service
 * (/maps/api/elevation/json). It answers from the places in places.csv beside it.
 *
 * Start it from the project's root: java stubs/WebServicesStub.java PORT [places.csv]
 * (port 0 picks a free one), then point the app at it with -Dclearsky.server=http://localhost:PORT.
 * It prints that address on its first line.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WebServicesStub {
  record Place(String zip, double lat, double lon, double elevation, ZoneId zone, double celsius, double humidity) {}

  static final List<Place> places = new ArrayList<>();

  public static void main(String[] args) throws IOException {
    Path data = Path.of(args.length > 1 ? args[1] : "stubs/places.csv");
    for (String line : Files.readAllLines(data)) {
      if (line.isBlank() || line.startsWith("#")) continue;
      String[] f = line.split(";");
      places.add(new Place(f[0], Double.parseDouble(f[1]), Double.parseDouble(f[2]), Double.parseDouble(f[3]),
          ZoneId.of(f[4]), Double.parseDouble(f[5]), Double.parseDouble(f[6])));
    }
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/data/2.5/weather", WebServicesStub::weather);
    server.createContext("/maps/api/elevation/json", WebServicesStub::elevation);
    server.createContext("/", WebServicesStub::timezone);
    server.start();
    System.out.println("http://localhost:" + server.getAddress().getPort());
  }

  static void weather(HttpExchange exchange) throws IOException {
    Map<String, String> query = query(exchange);
    Place place;
    if (query.containsKey("zip")) {
      place = places.stream().filter(p -> p.zip().equalsIgnoreCase(query.get("zip"))).findFirst().orElse(null);
      if (place == null) {
        reply(exchange, 404, "{\"cod\":\"404\",\"message\":\"city not found\"}");
        return;
      }
    } else {
      place = nearest(query.get("lat"), query.get("lon"));
    }
    // Temperature is always in Kelvin, as in OpenWeatherMap's default, but this stub ignores the
    // units and appid parameters, which that service honours and checks. Of that service's many
    // fields, it returns only coord, main.temp, main.humidity and dt.
    reply(exchange, 200, String.format(Locale.ROOT,
        "{\"coord\":{\"lon\":%s,\"lat\":%s},\"main\":{\"temp\":%.2f,\"humidity\":%s},\"dt\":%d}",
        place.lon(), place.lat(), place.celsius() + 273.15, place.humidity(), Instant.now().getEpochSecond()));
  }

  static void timezone(HttpExchange exchange) throws IOException {
    Map<String, String> query = query(exchange);
    // Reads only lat and lng and answers JSON on any path that no other context claims, whatever
    // format is asked, and it ignores the key that TimezoneDB requires.
    Place place = nearest(query.get("lat"), query.get("lng"));
    Instant now = Instant.now();
    int offset = place.zone().getRules().getOffset(now).getTotalSeconds();
    int dst = place.zone().getRules().isDaylightSavings(now) ? 1 : 0;
    reply(exchange, 200, String.format(Locale.ROOT,
        "{\"status\":\"OK\",\"zoneName\":\"%s\",\"gmtOffset\":%d,\"dst\":\"%d\",\"timestamp\":%d}",
        place.zone(), offset, dst, now.getEpochSecond() + offset));
  }

  static void elevation(HttpExchange exchange) throws IOException {
    // Ignores the key that Google's elevation service requires, and leaves out the resolution
    // field that service returns with each result.
    String[] latlng = query(exchange).get("locations").split(",");
    Place place = nearest(latlng[0], latlng[1]);
    reply(exchange, 200, String.format(Locale.ROOT,
        "{\"results\":[{\"elevation\":%s,\"location\":{\"lat\":%s,\"lng\":%s}}],\"status\":\"OK\"}",
        place.elevation(), latlng[0], latlng[1]));
  }

  // The place at the smallest great-circle distance.
  static Place nearest(String lat, String lon) {
    double la = Math.toRadians(Double.parseDouble(lat)), lo = Math.toRadians(Double.parseDouble(lon));
    Place best = null;
    double bestCos = -2;
    for (Place p : places) {
      double pla = Math.toRadians(p.lat());
      double cos = Math.sin(la) * Math.sin(pla) + Math.cos(la) * Math.cos(pla) * Math.cos(lo - Math.toRadians(p.lon()));
      if (cos > bestCos) {
        bestCos = cos;
        best = p;
      }
    }
    return best;
  }

  static Map<String, String> query(HttpExchange exchange) {
    Map<String, String> map = new HashMap<>();
    String raw = exchange.getRequestURI().getRawQuery();
    if (raw != null) {
      for (String pair : raw.split("&")) {
        String[] kv = pair.split("=", 2);
        map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
      }
    }
    return map;
  }

  static void reply(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
