/*
 * Pairing through Core joined as Desktop joins it (DPAPI through the stand-in), with recipient
 * Peers of the project's own code on loopback.
 */
package care;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A caregiver Core and recipient Peers talk over loopback, each recipient with its own Journal in
 * a separate folder.
 */
class PeerTest {
  @TempDir File dir, near, far;

  /** A recipient's host: no capture, and the key kept as it is. */
  static final Core.Host RECIPIENT_HOST = new Core.Host() {
    public Analyzer models() { throw new UnsupportedOperationException(); }
    public InputStream demo() { throw new UnsupportedOperationException(); }
    public void microphone(Audio.Sink sink, Consumer<String> onFailure) { throw new UnsupportedOperationException(); }
    public void stopMic() { }
    public void reminder(JSONObject event) { }
    public JSONObject device() { return Json.obj(); }
    public byte[] protect(boolean encrypt, byte[] data) { return data; }
  };

  static Core caregiver(File folder) throws IOException { return new Core(folder, "Windows 照护端", new Desktop(new File("assets"), folder, true)); }

  static Peer recipient(Journal db, String name) throws IOException {
    db.configure(Json.obj("device", name));
    // The status function supplies the name, a battery figure and the shared usage for the group,
    // which the caregiver shows as the remote device.
    return new Peer(db, Role.RECIPIENT, event -> { }, group -> Json.obj("name", name, "battery", 57, "usage", db.sharedUsage(group)), RECIPIENT_HOST);
  }

  /**
   * Polls every 100 ms and fails by assertion once 20 seconds pass without the condition holding.
   */
  static void await(BooleanSupplier done) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 20_000; !done.getAsBoolean(); Thread.sleep(100))
      assertTrue(System.currentTimeMillis() < end, "timed out");
  }

  /**
   * The receive op makes the caregiver listen and list its pairing codes; the test takes the one
   * with the loopback address, since both sides run in this process.
   */
  static String loopbackCode(Core core) {
    JSONObject reply = core.action(Json.obj("op", "receive"));
    assertTrue(reply.getBoolean("ok"), reply.toString());
    JSONArray codes = core.state().getJSONObject("peer").getJSONArray("codes");
    for (int i = 0; i < codes.length(); i++) if (codes.getString(i).startsWith("ZH2|127.0.0.1|")) return codes.getString(i);
    throw new AssertionError("no loopback code in " + codes);
  }

  @Test void requestsArriveFromTheBoundRecipientAndReviewsGoBack() throws Exception {
    Core care = caregiver(dir);
    care.action(Json.obj("op", "notice"));
    String code = loopbackCode(care);
    Journal own = new Journal(near, "recipient");
    Peer sender = recipient(own, "卧室平板");
    sender.pair(code);
    // The record goes into the Peer's own group, since outgoing only sends records of that group;
    // wake(true) starts an exchange at once.
    own.create("button", "drink", Json.obj(), null, System.currentTimeMillis(), sender.group());
    sender.wake(true);
    await(() -> care.state().getJSONArray("events").length() == 1 && care.state().getJSONObject("peer").getBoolean("online"));
    JSONObject state = care.state(), event = state.getJSONArray("events").getJSONObject(0);
    assertEquals("drink", event.getString("kind"));
    assertEquals("button", event.getString("source"));
    assertEquals("卧室平板", state.getJSONObject("peer").getJSONObject("remote").getString("name"));

    // The review passes the stamp the caregiver holds, then is awaited on the recipient side as
    // the applied status.
    JSONObject reply = care.action(Json.obj("op", "review", "id", event.getString("id"), "source", "button", "kind", "drink",
        "status", "done", "handler", "小林", "note", "已送水", "expected", event.getLong("stamp")));
    assertTrue(reply.getBoolean("ok"), reply.toString());
    await(() -> own.list(Role.RECIPIENT, sender.group()).getJSONObject(0).getString("status").equals("done"));
    JSONObject reviewed = own.list(Role.RECIPIENT, sender.group()).getJSONObject(0);
    assertEquals("小林", reviewed.getString("handler"));
    assertEquals("已送水", reviewed.getString("note"));

    Journal stranger = new Journal(far, "recipient");
    Peer intruder = recipient(stranger, "陌生设备");
    // A second device pairing with the same code is refused as already bound, its sos never
    // becomes an event, and the remote name stays the first device's.
    intruder.pair(code);
    stranger.create("button", "sos", Json.obj(), null, System.currentTimeMillis(), intruder.group());
    intruder.wake(true);
    await(() -> intruder.state().getString("problem").startsWith("该照护端已绑定另一台设备"));
    assertEquals(1, care.state().getJSONArray("events").length());
    assertEquals("卧室平板", care.state().getJSONObject("peer").getJSONObject("remote").getString("name"));
    intruder.close();
    sender.close();
    care.close();
  }

  /**
   * After close and a new Core on the same folder, the listener and the same code return; unlink
   * stops listening and clears configuration and codes.
   */
  @Test void pairingSurvivesARestartUntilUnlinked() throws Exception {
    Core care = caregiver(dir);
    care.action(Json.obj("op", "notice"));
    String code = loopbackCode(care);
    care.close();
    Core again = caregiver(dir);
    JSONObject peer = again.state().getJSONObject("peer");
    assertTrue(peer.getBoolean("listening"));
    assertTrue(peer.getJSONArray("codes").toList().contains(code), peer.toString());
    assertTrue(again.action(Json.obj("op", "unlink")).getBoolean("ok"));
    peer = again.state().getJSONObject("peer");
    assertFalse(peer.getBoolean("listening"));
    assertFalse(peer.getBoolean("configured"));
    assertEquals(0, peer.getJSONArray("codes").length());
    again.close();
  }
}
