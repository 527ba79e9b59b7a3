package example.vendor.api;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the vendor API (https://api.vendor.example), which can't be had here. It serves
 * POST /login/offline_certificate on this machine's loopback address for the logins it is started
 * with: 200 with the certificate for a beacon that the login may open, 401 for an unknown secret,
 * 403 for a beacon that the login may not open. The certificate is HMAC-SHA256(secret, beacon id).
 *
 * Run on its own: java stubs/example/vendor/api/VendorApiServer.java PORT SECRET=BEACON[,BEACON...] ...
 */
public final class VendorApiServer {
  private static final Pattern BEACON_ID = Pattern.compile("\"beacon_id\"\\s*:\\s*\"?(\\d+)");
  private static final String AUTHORIZATION = "KISI-LOGIN ";

  private VendorApiServer() {}

  public static HttpServer start(int port, Map<String, Set<Integer>> beaconsBySecret) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/login/offline_certificate", exchange -> {
      String authorization = exchange.getRequestHeaders().getFirst("Authorization");
      String secret = authorization != null && authorization.startsWith(AUTHORIZATION)
          ? authorization.substring(AUTHORIZATION.length()) : null;
      Matcher beacon = BEACON_ID.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      int status;
      String body = "";
      if (!"POST".equals(exchange.getRequestMethod()) || !beacon.find()) {
        status = 400;
      } else if (!beaconsBySecret.containsKey(secret)) {
        status = 401;
      } else if (!beaconsBySecret.get(secret).contains(Integer.parseInt(beacon.group(1)))) {
        status = 403;
      } else {
        status = 200;
        body = "{\"offline_certificate\":\"" + certificate(secret, Integer.parseInt(beacon.group(1))) + "\"}";
      }
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    });
    server.start();
    return server;
  }

  /** The offline certificate of a beacon for a login: HMAC-SHA256(secret, beacon id) in hex. */
  public static String certificate(String secret, int beaconId) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      StringBuilder hex = new StringBuilder();
      for (byte b : mac.doFinal(Integer.toString(beaconId).getBytes(StandardCharsets.UTF_8))) {
        hex.append(String.format("%02x", b));
      }
      return hex.toString();
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  public static void main(String[] args) throws IOException {
    Map<String, Set<Integer>> beaconsBySecret = new HashMap<>();
    for (int i = 1; i < args.length; i++) {
      Set<Integer> beacons = new HashSet<>();
      for (String beacon : args[i].substring(args[i].indexOf('=') + 1).split(",")) {
        beacons.add(Integer.parseInt(beacon.trim()));
      }
      beaconsBySecret.put(args[i].substring(0, args[i].indexOf('=')), beacons);
    }
    HttpServer server = start(Integer.parseInt(args[0]), beaconsBySecret);
    System.out.println("vendor API stand-in on http://localhost:" + server.getAddress().getPort());
  }
}
