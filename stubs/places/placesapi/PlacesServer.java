// Stand-in for the Places web API: nearbysearch, details and photo, answered from a JSON data file.
package placesapi;

import com.sun.net.httpserver.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import org.json.*;

/**
 * Answers only from the data file on the loopback address and checks no API key, while the real
 * service refuses keyless requests.
 */
public class PlacesServer {
  JSONArray stores;
  byte[] photo;
  HttpServer server;

  PlacesServer(int port, Path dataFile) throws Exception {
    stores = new JSONArray(Files.readString(dataFile));
    photo = Files.readAllBytes(dataFile.resolveSibling("photo.png"));
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public static PlacesServer start(int port, String dataFile) throws Exception {
    return new PlacesServer(port, Path.of(dataFile));
  }

  public int port() { return server.getAddress().getPort(); }

  public void stop() { server.stop(0); }

  public static void main(String[] args) throws Exception {
    System.out.println(start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/places/stores.json").port());
  }

  void handle(HttpExchange exchange) throws java.io.IOException {
    URI uri = exchange.getRequestURI();
    Object body;
    try {
      Map<String, String> query = new HashMap<>();
      for (String pair : String.valueOf(uri.getRawQuery()).split("&")) {
        String[] parts = pair.split("=", 2);
        if (parts.length == 2) query.put(URLDecoder.decode(parts[0], "UTF-8"), URLDecoder.decode(parts[1], "UTF-8"));
      }
      body = switch (uri.getPath()) {
        case "/maps/api/place/nearbysearch/json" -> nearby(query);
        case "/maps/api/place/details/json" -> details(query.get("placeid"));
        case "/maps/api/place/photo" -> stores.toString().contains("{\"photo_reference\":" + JSONObject.quote(query.get("photoreference")) + "}") ? photo : null;
        default -> null;
      };
    } catch (Exception e) {
      body = "{\"status\":\"INVALID_REQUEST\"}";
    }
    byte[] bytes = body instanceof byte[] image ? image : Objects.toString(body, "{}").getBytes("UTF-8");
    exchange.getResponseHeaders().set("Content-Type", body instanceof byte[] ? "image/png" : "application/json");
    exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  JSONObject nearby(Map<String, String> query) throws JSONException {
    String[] location = query.get("location").split(",");
    double lat = Math.toRadians(Double.parseDouble(location[0])), lng = Math.toRadians(Double.parseDouble(location[1]));
    JSONArray results = new JSONArray();
    for (int i = 0; i < stores.length(); i++) {
      JSONObject store = stores.getJSONObject(i), point = store.getJSONObject("geometry").getJSONObject("location");
      double storeLat = Math.toRadians(point.getDouble("lat")), storeLng = Math.toRadians(point.getDouble("lng"));
      double distance = 6371009 * Math.acos(Math.sin(lat) * Math.sin(storeLat) + Math.cos(lat) * Math.cos(storeLat) * Math.cos(storeLng - lng));
      if (distance > Double.parseDouble(query.get("radius")) || !store.get("types").toString().contains(JSONObject.quote(query.get("type")))) continue;
      // Every store in the radius and of the type comes back in one page, with no result cap or
      // next_page_token as in the real search.
      results.put(new JSONObject(store, new String[] {"place_id", "name", "vicinity", "geometry", "rating", "opening_hours", "photos"}));
    }
    return new JSONObject().put("status", "OK").put("results", results);
  }

  JSONObject details(String id) throws JSONException {
    JSONObject store = null;
    for (int i = 0; i < stores.length(); i++) {
      if (stores.getJSONObject(i).get("place_id").equals(id)) store = stores.getJSONObject(i);
    }
    if (store == null) return new JSONObject().put("status", "NOT_FOUND");
    JSONObject hours = store.optJSONObject("opening_hours");
    JSONArray spans = store.optJSONArray("hours"), text = spans == null ? null : new JSONArray();
    // Spans cover the last days of the week, the first one also the days before.
    for (int day = 0; text != null && day < 7; day++) {
      text.put("Monday Tuesday Wednesday Thursday Friday Saturday Sunday".split(" ")[day] + ": " + spans.get(Math.max(0, day - 7 + spans.length())));
    }
    // Details here hold only phone, website and opening hours, while the real result also holds
    // name, address and more.
    return new JSONObject().put("status", "OK").put("result", new JSONObject(store, new String[] {"formatted_phone_number", "website"})
        .putOpt("opening_hours", hours == null ? null : new JSONObject(hours, new String[] {"open_now"}).putOpt("weekday_text", text)));
  }
}
