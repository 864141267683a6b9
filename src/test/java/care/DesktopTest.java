/*
 * Desktop.main started headless on a temporary data folder, asked over loopback HTTP.
 */
package care;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the real entry point on a temporary data folder; the headless flag lets main return with
 * the server still answering, and session.json holds the URL with its token path.
 */
class DesktopTest {
  @TempDir File dir;

  /** One raw request, so the Host and Origin headers are exactly the given ones; the reply as text. */
  static String http(int port, String method, String path, String host, String origin, String body) throws IOException {
    // A raw socket sends exactly the Host and Origin given, including a Host that does not match
    // the address being connected to.
    try (Socket socket = new Socket("127.0.0.1", port)) {
      byte[] content = Json.bytes(body);
      // Connection close makes the server end the stream after its reply, so readAllBytes returns
      // instead of waiting.
      String head = method + " " + path + " HTTP/1.1\r\nHost: " + host + "\r\nConnection: close\r\n"
          + (origin == null ? "" : "Origin: " + origin + "\r\n")
          + (body.isEmpty() ? "" : "Content-Type: application/json\r\nContent-Length: " + content.length + "\r\n") + "\r\n";
      OutputStream out = socket.getOutputStream();
      out.write(Json.bytes(head)); out.write(content); out.flush();
      return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /**
   * The status line reads "HTTP/1.1 200 OK", so the second space-separated token is the code.
   */
  static String status(String reply) { return reply.split(" ")[1]; }
  static String body(String reply) { return reply.substring(reply.indexOf("\r\n\r\n") + 4); }

  @Test void tokenUrlServesStateAndThePageAndRefusesTheRest() throws Exception {
    Desktop.main(new String[] {"--headless", "--data", dir.getPath(), "--assets", "assets"});
    URI url = URI.create(Json.from(new File(dir, "session.json")).getString("url"));
    // The token path ends in a slash, so the state, page and script addresses are appended
    // directly to it.
    int port = url.getPort(); String host = "127.0.0.1:" + port, origin = "http://" + host, path = url.getPath();

    String state = http(port, "GET", path + "state", host, null, "");
    assertEquals("200", status(state));
    JSONObject snapshot = Json.parse(body(state));
    assertEquals("caregiver", snapshot.getString("role"));
    assertEquals(false, snapshot.getJSONObject("settings").getBoolean("notice"));

    String page = http(port, "GET", path, host, null, "");
    assertEquals("200", status(page));
    assertTrue(body(page).contains("app.js"));
    String script = http(port, "GET", path + "app.js", host, null, "");
    assertTrue(script.contains("Content-Type: text/javascript"), script);

    assertEquals("404", status(http(port, "GET", "/wrongtoken/state", host, null, "")));
    assertEquals("404", status(http(port, "GET", path + "state", "localhost:" + port, null, "")));
    assertEquals("404", status(http(port, "POST", path + "act", host, null, "{\"op\":\"notice\"}")));
    assertEquals("404", status(http(port, "POST", path + "act", host, "http://evil.example", "{\"op\":\"notice\"}")));
    assertEquals("404", status(http(port, "GET", path + "settings.json", host, null, "")));

    // A POST carrying the page's own origin is accepted, and the next state read shows the notice
    // recorded.
    assertEquals(true, Json.parse(body(http(port, "POST", path + "act", host, origin, "{\"op\":\"notice\"}"))).getBoolean("ok"));
    assertEquals(true, Json.parse(body(http(port, "GET", path + "state", host, null, ""))).getJSONObject("settings").getBoolean("notice"));
  }
}
