/*
 * Keeps two devices paired over the local network and exchanges data between them. The caregiver
 * side runs an embedded HTTP server that answers POST /events. The recipient side runs a timer
 * that posts AES-GCM encrypted JSON carrying its outgoing requests, acknowledgements and a device
 * sample, then applies the reviews and acceptances in the reply. Both sides share a 32-byte key,
 * carried in a ZH2 code, and the group (a digest prefix of that key) tags every journal call and
 * exposes replies that belong to an older pairing. Pairing settings persist through db.configure,
 * and the last contact is cached in a snapshot file.
 */
package care;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mutable fields are guarded by this object's monitor; network I/O in tick and server shutdown run
 * outside it.
 */
public final class Peer implements AutoCloseable {
  private static final int PORT = 39_573;
  /**
   * Upper bound in bytes for an encrypted body, used both by the server and by the recipient
   * reading a reply.
   */
  private static final int LIMIT = 512 * 1024;

  private final Journal db;
  private final Core.Host host;
  private final Role role;
  private final Consumer<JSONObject> notify;
  /**
   * Called with the current group to build the device object sent in every request.
   */
  private final Function<String,JSONObject> sample;
  private final File snapshot;
  private final String uid;

  private NanoHTTPD server;

  private String key = "";
  private String group = "";
  private String ip = "";
  private String remoteUid = "";
  private String problem = "";
  private int port = PORT;

  /**
   * last is the wall-clock time of the latest successful exchange; lastSaved is the value last
   * written to the snapshot.
   */
  private long last;
  private long lastSaved;
  /**
   * Makes a last value restored from the snapshot unable to report the peer as online until a
   * contact happens in this run.
   */
  private boolean seenThisRun;
  private JSONObject remote = Json.obj();
  /**
   * Receipts for the reviews in the previous reply, sent as "ack" in the next request and kept
   * until a reply succeeds.
   */
  private JSONArray pendingAck = new JSONArray();

  private static final int IDLE_SECONDS = 24;
  private final ScheduledExecutorService sender;
  private ScheduledFuture<?> scheduled;
  /**
   * Incremented on every cancel; a queued run carries the ticket it was scheduled with and does
   * nothing if it changed.
   */
  private long ticket;
  private long quickUntil;
  /**
   * Window after last contact during which the peer counts as online.
   */
  private long aliveMs = 14_000;
  private long addressesRead;
  private int idleSeconds = 3;
  private int failures;
  private boolean busy;
  private boolean expedite;
  private boolean closed;
  /**
   * Set when the last round returned reviews or sent a full batch of 28 requests, so the next
   * round follows after 200 ms.
   */
  private boolean more;
  private List<String> knownAddresses = Collections.emptyList();

  /**
   * Loads a pairing only when the stored pairRole matches this role and localPair is present; if
   * unprotecting it fails, key stays empty and only problem is set.
   */
  public Peer(Journal db, Role role, Consumer<JSONObject> notify,
              Function<String,JSONObject> sample, Core.Host host) throws IOException {
    this.host = host;
    this.db = db;
    this.role = role;
    this.notify = notify;
    this.sample = sample;
    snapshot = new File(db.settingsFile.getParentFile(), "peer-last.json");
    // Only the recipient gets a scheduler; with sender null, schedule and wake return without
    // doing anything.
    sender = role.captures() ? Executors.newSingleThreadScheduledExecutor() : null;
    JSONObject s = db.settings();
    uid = s.optString("uid");
    if (!role.networkRole.equals(s.optString("pairRole"))) return;
    String local = s.optString("localPair");
    if (local.isEmpty()) return;
    try { key = b64(host.protect(false, un64(local))); } catch (Exception e) {
      problem = "配对凭据无法读取，请在原系统用户下重试或重新配对"; return;
    }
    group = fingerprint(key);
    ip = s.optString("pairIp");
    port = s.optInt("pairPort", PORT);
    remoteUid = s.optString("remoteUid");
    if (snapshot.isFile()) {
      JSONObject c = Json.from(snapshot);
      // A snapshot written under a different group belongs to an earlier pairing and is ignored.
      if (group.equals(c.optString("group"))) {
        last = c.optLong("last");
        remote = c.optJSONObject("device");
        if (remote == null) remote = Json.obj();
      }
    }
    // The caregiver reopens its stored port without fallback, so the port in codes it has already
    // shown stays valid.
    if (!role.captures()) try { listen(false); } catch (IOException e) {
      problem = "接收端口被占用，请在设备配对页重新开启";
    }
  }

  /**
   * URL-safe Base64 without padding: a 32-byte key becomes exactly the 43 characters that pair
   * requires.
   */
  static String b64(byte[] b) { return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }
  private static byte[] un64(String s) { return Base64.getUrlDecoder().decode(s); }
  /**
   * Group is the first 18 characters of the Base64 SHA-256 of the raw key bytes; an undecodable
   * key throws IllegalArgumentException.
   */
  private static String fingerprint(String key) {
    try { return b64(MessageDigest.getInstance("SHA-256").digest(un64(key))).substring(0, 18); }
    catch (Exception e) { throw new IllegalArgumentException("配对码无效"); }
  }

  /**
   * Gathers IPv4 site-local addresses of interfaces that are up and not loopback, ignores
   * enumeration errors, and always appends loopback so the list is never empty.
   */
  private static List<String> addresses() {
    List<String> out = new ArrayList<>();
    try {
      for (Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces(); nets.hasMoreElements();) {
        NetworkInterface net = nets.nextElement();
        if (!net.isUp() || net.isLoopback()) continue;
        for (InetAddress a : Collections.list(net.getInetAddresses()))
          if (a instanceof Inet4Address && a.isSiteLocalAddress()) out.add(a.getHostAddress());
      }
    } catch (Exception ignored) {}
    out.add("127.0.0.1");
    return out;
  }

  public synchronized String group() { return group; }

  public synchronized JSONObject state() {
    JSONArray codes = new JSONArray();
    if (!role.captures() && server != null) {
      long now = System.nanoTime();
      // Interface addresses are re-read at most every 15 seconds.
      if (knownAddresses.isEmpty() || now - addressesRead >= TimeUnit.SECONDS.toNanos(15)) {
        knownAddresses = addresses(); addressesRead = now;
      }
      for (String address : knownAddresses) codes.put("ZH2|" + address + "|" + port + "|" + key);
    }
    // Example: with last 10 s ago and aliveMs 14000, online is true only if seenThisRun is also
    // set.
    return Json.obj("configured", !group.isEmpty(), "bound", !remoteUid.isEmpty(),
        "online", seenThisRun && System.currentTimeMillis() - last < aliveMs,
        "codes", codes, "last", last, "remote", Json.copy(remote), "problem", problem,
        "listening", server != null, "address", ip);
  }

  /**
   * Stores the key only after host.protect; an empty key stores an empty localPair, and pairRole
   * is blank when unpaired, so the constructor then loads nothing.
   */
  private void persist() throws IOException {
    String local = "";
    try { if (!key.isEmpty()) local = b64(host.protect(true, un64(key))); }
    catch (Exception e) { throw new IOException("无法安全保存配对凭据，请检查本机账户"); }
    db.configure(Json.obj("localPair", local, "pairIp", ip, "pairPort", port,
        "pairRole", group.isEmpty() ? "" : role.networkRole, "remoteUid", remoteUid));
  }

  private void cache() throws IOException {
    // Writes nothing before pairing or before any contact.
    if (group.isEmpty() || last <= 0) return;
    Json.atomic(snapshot, Json.bytes(Json.obj("group", group, "last", last, "device", remote).toString()));
    lastSaved = last;
  }

  /**
   * All fields are reset and persisted under the lock; the old server is stopped afterwards,
   * outside the monitor that request handlers need in exchange.
   */
  public void unlink() throws IOException {
    NanoHTTPD old;
    synchronized (this) {
      old = server; server = null; problem = ""; remoteUid = ""; ip = ""; group = ""; key = "";
      port = PORT; lastSaved = 0; last = 0; seenThisRun = false; cancelTimer();
      quickUntil = 0; idleSeconds = 3; aliveMs = 14_000; failures = 0; more = false; expedite = false;
      remote = Json.obj(); pendingAck = new JSONArray(); persist();
      Files.deleteIfExists(snapshot.toPath());
    }
    if (old != null) old.stop();
  }

  /**
   * Caregiver only and idempotent while listening. A new random key is made only when unpaired, so
   * reopening keeps the previously shown codes valid.
   */
  public synchronized void receive() throws IOException {
    if (role.captures()) throw new IOException("请在照护端生成配对码");
    if (server != null) return;
    if (group.isEmpty()) {
      byte[] raw = new byte[32];
      new SecureRandom().nextBytes(raw);
      key = b64(raw);
      group = fingerprint(key);
      port = PORT;
    }
    // listen(true) may fall back to a system-chosen port, so persist must come after it to store
    // the real port.
    listen(true);
    persist();
    problem = "";
  }

  public void pair(String transfer) throws IOException {
    if (!role.captures()) throw new IOException("请在被照护端输入配对码");
    String[] p = transfer.trim().split("\\|", -1);
    if (p.length != 4 || !p[0].equals("ZH2") || !p[1].matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")
        || !p[2].matches("[0-9]{4,5}") || !p[3].matches("[A-Za-z0-9_-]{43}"))
      throw new IOException("请输入照护端显示的完整 ZH2 配对码");
    InetAddress a = InetAddress.getByName(p[1]);
    int portNumber = Integer.parseInt(p[2]);
    if ((!a.isSiteLocalAddress() && !a.isLoopbackAddress()) || portNumber < 1024
        || portNumber > 65535 || un64(p[3]).length != 32)
      throw new IOException("配对地址或密钥无效");
    synchronized (this) {
      // The same key only updates the address, keeping the bound device and history; a different
      // key first unlinks, clearing remoteUid and the snapshot.
      if (key.equals(p[3])) { ip = p[1]; port = portNumber; persist(); return; }
    }
    unlink();
    synchronized (this) { ip = p[1]; port = portNumber; key = p[3]; group = fingerprint(key); persist(); }
  }

  /**
   * Ciphertext layout is nonce(12) | encrypted data | tag(16), with a fresh random nonce on each
   * encryption. 28 = 12 + 16 is the size of an empty message, so anything shorter cannot be valid.
   * A failed tag check throws on decrypt.
   */
  static byte[] aes(boolean enc, String key, byte[] data) throws Exception {
    byte[] nonce = new byte[12];
    if (enc) new SecureRandom().nextBytes(nonce);
    else {
      if (data.length < 28) throw new IOException();
      System.arraycopy(data, 0, nonce, 0, 12);
    }
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(enc ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
        new SecretKeySpec(un64(key), "AES"), new GCMParameterSpec(128, nonce));
    if (!enc) return cipher.doFinal(data, 12, data.length - 12);
    byte[] body = cipher.doFinal(data);
    byte[] out = Arrays.copyOf(nonce, nonce.length + body.length);
    System.arraycopy(body, 0, out, nonce.length, body.length);
    return out;
  }

  /**
   * Requires the named array, at most 28 entries and every entry an object; a missing array
   * throws.
   */
  private static JSONArray batch(JSONObject m, String name) throws IOException {
    JSONArray a = m.optJSONArray(name);
    if (a == null || a.length() > Journal.BATCH)
      throw new IOException("数据批次无效");
    for (int i = 0; i < a.length(); i++) if (a.optJSONObject(i) == null)
      throw new IOException("数据格式无效");
    return a;
  }

  /**
   * One receipt (id, editor, stamp) per review; inputs come from batch, so every entry is an
   * object.
   */
  private static JSONArray receipts(JSONArray reviews) {
    JSONArray ack = new JSONArray();
    for (int i = 0; i < reviews.length(); i++) {
      JSONObject o = reviews.optJSONObject(i);
      ack.put(Json.obj("id", o.optString("id"), "editor", o.optString("editor"),
          "stamp", o.optLong("stamp")));
    }
    return ack;
  }

  /**
   * The first valid caller becomes the permanently bound peer and is persisted; this device's own
   * uid is rejected; a later different caller yields false.
   */
  private boolean bind(String caller) throws IOException {
    if (!Journal.validId(caller) || uid.equals(caller)) throw new IOException("设备标识无效");
    if (remoteUid.isEmpty()) { remoteUid = caller; persist(); return true; }
    return remoteUid.equals(caller);
  }

  private void seen(JSONObject device) throws IOException {
    remote = device;
    last = System.currentTimeMillis();
    seenThisRun = true;
    problem = "";
    // Throttles snapshot writes: a contact 30 s after the last save writes nothing, one 120 s
    // after writes the snapshot.
    if (last - lastSaved >= 120_000) cache();
  }

  /**
   * Caregiver side. currentGroup is the one the server was created with, so a server left over
   * from an older pairing rejects everything. Order: validate, bind, store requests, apply acks,
   * mark seen, then reply with receipts and outgoing reviews.
   */
  private synchronized JSONObject exchange(JSONObject m, String currentGroup) throws IOException {
    if (!currentGroup.equals(group) || m.optInt("v") != 2
        || !Role.RECIPIENT.id.equals(m.optString("role"))) throw new IOException("配对版本不同");
    String nonce = m.optString("nonce"), caller = m.optString("uid");
    if (!Journal.validId(nonce)) throw new IOException();
    JSONArray reported = batch(m, "requests"), acknowledged = batch(m, "ack");
    JSONObject callerDevice = m.optJSONObject("device");
    if (callerDevice == null) throw new IOException();
    // Returned as a reply rather than thrown so the recipient, which checks "error", can show the
    // message.
    if (!bind(caller)) return Json.obj("nonce", nonce, "error", "该照护端已绑定另一台设备，请照护者核对配对");
    for (int i = 0; i < reported.length(); i++) {
      JSONObject change = db.receiveRequest(reported.optJSONObject(i), currentGroup, caller);
      // Only changes stamped within the last 10 minutes notify, so a replayed backlog does not
      // raise old alerts.
      if (change != null && System.currentTimeMillis() - change.optLong("at") < 600_000) notify.accept(change);
    }
    int requestedIdle = negotiatedInterval(m);
    // Example: idle 24 gives (48+6)·1000 = 54000 ms; idle 3 gives 12000, raised to the 14000
    // floor.
    aliveMs = Math.max(14_000, (2 * requestedIdle + 6) * 1_000L);
    db.acknowledge(acknowledged, currentGroup);
    seen(callerDevice);
    return Json.obj("v", 2, "role", Role.CAREGIVER.id, "uid", uid,
        "name", db.settings().optString("device"), "nonce", nonce, "idleSeconds", requestedIdle,
        "accepted", receipts(reported), "reviews", db.outgoing(currentGroup, role));
  }

  /**
   * Non-local callers and any other method or path get an empty 404; every other failure gets an
   * empty 400.
   */
  private NanoHTTPD serverAt(int listenPort, String key, String currentGroup) {
    return new NanoHTTPD(listenPort) {
      public Response serve(IHTTPSession session) {
        try {
          InetAddress caller = InetAddress.getByName(session.getRemoteIpAddress());
          if ((!caller.isSiteLocalAddress() && !caller.isLoopbackAddress())
              || session.getMethod() != Method.POST || !"/events".equals(session.getUri()))
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "");
          int length = Integer.parseInt(session.getHeaders().getOrDefault("content-length", "0"));
          // The declared length is read exactly; under 28 bytes cannot hold nonce and tag.
          if (length < 28 || length > LIMIT) throw new IOException();
          byte[] encrypted = new byte[length];
          new DataInputStream(session.getInputStream()).readFully(encrypted);
          JSONObject incoming = Json.parse(new String(aes(false, key, encrypted), StandardCharsets.UTF_8));
          byte[] out = aes(true, key, Json.bytes(exchange(incoming, currentGroup).toString()));
          return newFixedLengthResponse(Response.Status.OK, "application/octet-stream",
              new ByteArrayInputStream(out), out.length);
        } catch (Exception e) {
          return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "");
        }
      }
    };
  }

  /**
   * start(4500, true) sets a 4500 ms socket timeout with daemon threads. Port 0 lets the system
   * pick a free port, and getListeningPort records the port actually bound.
   */
  private void listen(boolean allowFallback) throws IOException {
    NanoHTTPD next = serverAt(port, key, group);
    try { next.start(4500, true); }
    catch (IOException busy) {
      next.stop();
      if (!allowFallback) throw busy;
      next = serverAt(0, key, group); next.start(4500, true);
    }
    port = next.getListeningPort(); server = next;
  }

  private static int negotiatedInterval(JSONObject message) {
    // Clamps to 3..24 seconds with 3 as the default: 60 becomes 24 and 0 becomes 3.
    return Math.max(3, Math.min(IDLE_SECONDS, message.optInt("idleSeconds", 3)));
  }

  /** Invalidates any pending run and cancels its timer. */
  private void cancelTimer() {
    ticket++;
    if (scheduled != null) { scheduled.cancel(false); scheduled = null; }
  }

  /**
   * Callers hold the lock. Cancelling first keeps at most one run pending.
   */
  private void schedule(long delay) {
    cancelTimer();
    if (sender == null || closed || group.isEmpty()) return;
    long turn = ticket;
    scheduled = sender.schedule(() -> runSync(turn), delay, TimeUnit.MILLISECONDS);
  }

  public synchronized void wake(boolean continuous) {
    if (sender == null || closed || group.isEmpty()) return;
    // Continuous mode keeps 2-second rounds for the next 22 seconds.
    if (continuous) quickUntil = System.nanoTime() + TimeUnit.SECONDS.toNanos(22);
    // While a run is in progress, the request is remembered so the next run starts right after
    // instead of overlapping.
    if (busy) { expedite = true; return; }
    schedule(0);
  }

  private void runSync(long turn) {
    synchronized (this) {
      if (closed || ticket != turn || group.isEmpty()) return;
      scheduled = null;
      // busy is set under the lock while tick itself runs unlocked.
      busy = true;
    }
    try { tick(); }
    finally {
      synchronized (this) {
        busy = false;
        long next = idleSeconds * 1_000L;
        // Backoff doubles from 3000 ms: failures 1→3000, 3→12000, 5→min(30000, 48000) = 30000.
        if (failures > 0) next = Math.min(30_000, 1_500L << Math.min(failures, 5));
        else if (more) next = 200;
        else if (System.nanoTime() < quickUntil) next = 2_000;
        // A wake during the run overrides even backoff.
        if (expedite) next = 0;
        expedite = false;
        schedule(next);
      }
    }
  }

  private void tick() {
    String currentGroup, currentKey, currentIp; int currentPort; JSONArray ack;
    synchronized (this) {
      if (!role.captures() || group.isEmpty()) return;
      // Fields are copied so network calls run without the monitor.
      currentGroup = group; currentKey = key; currentIp = ip; currentPort = port; ack = pendingAck;
    }
    HttpURLConnection connection = null;
    try {
      String nonce = Json.id();
      JSONArray requests = db.outgoing(currentGroup, role);
      byte[] outgoing = aes(true, currentKey, Json.bytes(Json.obj("v", 2,
          "role", Role.RECIPIENT.id, "uid", uid, "nonce", nonce, "idleSeconds", IDLE_SECONDS,
          "requests", requests, "ack", ack, "device", sample.apply(currentGroup)).toString()));
      // Goes straight to the peer with no proxy, no redirects, and short timeouts.
      connection = (HttpURLConnection) new URL("http", currentIp, currentPort, "/events")
          .openConnection(Proxy.NO_PROXY);
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(1_800);
      connection.setReadTimeout(3_500);
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setFixedLengthStreamingMode(outgoing.length);
      try (OutputStream output = connection.getOutputStream()) { output.write(outgoing); }
      if (connection.getResponseCode() != 200) throw new IOException();
      byte[] response = aes(false, currentKey, Json.read(connection.getInputStream(), LIMIT));
      JSONObject answer = Json.parse(new String(response, StandardCharsets.UTF_8));
      // The echoed nonce must match, so a reply to another request is rejected.
      if (!nonce.equals(answer.optString("nonce"))) throw new IOException();
      synchronized (this) {
        // A re-pair or close during the request discards this reply.
        if (closed || !currentGroup.equals(group)) return;
        // An error reply counts toward backoff and shows the peer's message, cut to 80 characters.
        if (answer.has("error")) {
          problem = Json.shortText(answer.optString("error"), 80); seenThisRun = false;
          failures = Math.min(5, failures + 1); return;
        }
        if (answer.optInt("v") != 2 || !Role.CAREGIVER.id.equals(answer.optString("role"))
            || !bind(answer.optString("uid"))) throw new IOException();
        JSONArray reviews = batch(answer, "reviews");
        for (int i = 0; i < reviews.length(); i++) db.receiveReview(reviews.optJSONObject(i), currentGroup, remoteUid);
        db.acknowledge(batch(answer, "accepted"), currentGroup);
        // Replaced only after a successful reply; on failure the old receipts are sent again.
        pendingAck = receipts(reviews);
        more = reviews.length() > 0 || requests.length() == Journal.BATCH;
        idleSeconds = negotiatedInterval(answer);
        aliveMs = Math.max(14_000, (2 * idleSeconds + 6) * 1_000L);
        failures = 0;
        seen(Json.obj("name", Json.shortText(answer.optString("name"), 32)));
      }
    } catch (Exception e) {
      synchronized (this) {
        // Failures are counted only if the pairing has not changed meanwhile.
        if (currentGroup.equals(group)) {
          seenThisRun = false;
          failures = Math.min(5, failures + 1);
          problem = "暂未连通，恢复连接后会自动补发";
        }
      }
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  @Override public void close() {
    NanoHTTPD old;
    synchronized (this) {
      closed = true;
      cancelTimer();
      if (sender != null) sender.shutdownNow();
      old = server; server = null;
      // Writes the snapshot regardless of the 120-second throttle so the latest contact survives a
      // restart.
      try { cache(); } catch (IOException ignored) {}
    }
    if (old != null) old.stop();
  }
}
