/*
 * Runs the Windows desktop side of the care app. main takes a lock in the data folder, starts Core
 * and a loopback HTTP server whose paths carry a random token, writes that URL to session.json and
 * opens it; a second launch only reopens the recorded URL. Core calls back through the Host
 * methods for DPAPI protection, microphone capture, device status, tray reminders and power
 * settings. Capture state lives in the volatile line field: a new capture replaces it, and each
 * reader thread stops once line no longer points at its own line.
 */
package care;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.win32.StdCallLibrary;

import fi.iki.elonen.NanoHTTPD;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.swing.JOptionPane;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Desktop implements Core.Host {
  /** 用 DPAPI 加密或解密本机数据 */
  @Override public byte[] protect(boolean encrypt, byte[] data) throws IOException {
    // Each blob is a length int at offset 0 and a data pointer at offset POINTER_SIZE, so with
    // 8-byte pointers a 20-byte payload gives src length 20 at 0 and the buffer address at 8.
    int pointerSize = Native.POINTER_SIZE; byte[] result;
    try (Memory src = new Memory(2L * pointerSize); Memory dst = new Memory(2L * pointerSize); Memory buffer = new Memory(data.length)) {
      buffer.write(0, data, 0, data.length);
      // Clearing dst first means it holds a null pointer and zero length until the API fills it.
      src.clear(); dst.clear(); src.setInt(0, data.length); src.setPointer(pointerSize, buffer);
      // A false return in either direction ends in the same IOException, and the three native
      // blocks are still freed by try-with-resources.
      if (encrypt ? !Crypt.API.CryptProtectData(src, null, null, null, null, 1, dst)
          : !Crypt.API.CryptUnprotectData(src, null, null, null, null, 1, dst)) throw new IOException("无法读取本机登录凭据");
      // dst.getInt(0) is the output length written by the API. The finally frees the API-owned
      // output with LocalFree and zeroes the input copy in buffer before the Memory is closed.
      Pointer output = dst.getPointer(pointerSize); try { result = output.getByteArray(0, dst.getInt(0)); }
      finally { Kernel.API.LocalFree(output); buffer.clear(); }
    }
    return result;
  }
  private final File assets, root; private final boolean hidden;
  /**
   * line is volatile because the reader thread polls it to learn that it was replaced or stopped.
   */
  private volatile TargetDataLine line; private Core core; private Local api; private TrayIcon tray;
  private JSONArray inputs = new JSONArray(); private long inputsAt;
  /**
   * token prefixes every served path. link is the full URL shown to the user, and battery -1 means
   * its level is unknown.
   */
  private final String token = Json.id() + Json.id(); private String link; private int battery = -1;
  /**
   * throttle holds the two process-information words from before coalescing was turned on, and is
   * non-null exactly while the change is applied.
   */
  private boolean charging; private long powerAt; private int[] throttle; private boolean passive;

  static { System.setProperty("jna.encoding", "UTF-8"); }
  /**
   * Turning passive capture off always restores the saved setting. Turning it on only records the
   * flag, and analysisPower applies the change.
   */
  @Override public synchronized void passiveCapturePower(boolean on) { passive = on; if (!on) timerCoalescing(false); }
  /**
   * Coalescing is on only while passive capture and analysis are both on; for example, passive
   * true with analysis false restores the saved words.
   */
  @Override public synchronized void analysisPower(boolean on) { timerCoalescing(passive && on); }
  private void timerCoalescing(boolean on) {
    // Returning when the requested state already holds keeps repeated calls from stacking. The -1
    // handle refers to the current process.
    if (on == (throttle != null)) return; Pointer self = Pointer.createConstant(-1);
    try (Memory data = new Memory(12)) {
      data.clear(); data.setInt(0, 1); // 结构体首字段为版本号 1
      if (on) {
        if (!Kernel.API.GetProcessInformation(self, 4, data, 12)) return;
        int wasControl = data.getInt(4), wasState = data.getInt(8);
        // Adds 4 to both flag words with OR and keeps their other bits, so wasControl 0 and
        // wasState 0 both become 4.
        data.setInt(4, wasControl | 4); data.setInt(8, wasState | 4);
        // The originals are kept only when the set succeeds, so a later off call writes back
        // exactly what was there.
        if (Kernel.API.SetProcessInformation(self, 4, data, 12)) throttle = new int[] {wasControl, wasState};
      } else { data.setInt(4, throttle[0]); data.setInt(8, throttle[1]); if (Kernel.API.SetProcessInformation(self, 4, data, 12)) throttle = null; }
    } catch (LinkageError ignored) { /* 系统不支持时跳过 */ }
  }

  Desktop(File assets, File root, boolean hidden) { this.assets = assets; this.root = root; this.hidden = hidden; }

  /**
   * Only capturing roles get here. In the shown Edition, openModels always throws.
   */
  @Override public Analyzer models() throws Exception {
    if (!Edition.ROLE.captures()) throw new IOException("声音采集位于被照护端");
    return Edition.openModels(new File(assets, "model").getAbsolutePath(), new File(assets, "yamnet.onnx"),
        new FileInputStream(new File(assets, "yamnet_class_map.csv")));
  }

  @Override public InputStream demo() throws IOException { return new FileInputStream(new File(assets, "demo.wav")); }

  /**
   * Hashes name, vendor and description into a name-based UUID, so a device keeps its id across
   * runs and enumeration order. Mixers with identical strings share one id.
   */
  private static String inputId(Mixer.Info info) {
    return UUID.nameUUIDFromBytes(Json.bytes(info.getName() + "|" + info.getVendor() + "|" + info.getDescription())).toString();
  }

  private synchronized JSONArray inputs() {
    // Re-enumerates at most every 12 seconds, and never while a capture line is open once a list
    // exists.
    if (System.currentTimeMillis() - inputsAt < 12000 || inputsAt != 0 && line != null) return inputs;
    inputsAt = System.currentTimeMillis(); JSONArray result = new JSONArray();
    for (Mixer.Info info : AudioSystem.getMixerInfo()) try {
      boolean input = false; for (Line.Info typed : AudioSystem.getMixer(info).getTargetLineInfo())
        if (TargetDataLine.class.isAssignableFrom(typed.getLineClass())) { input = true; break; }
      if (input) result.put(Json.obj("id", inputId(info), "name", info.getName()));
    } catch (Exception ignored) {}
    inputs = result; return result;
  }

  /**
   * With no saved inputId, the system default line is tried first and then every mixer. With an
   * id, only mixers whose id matches are tried.
   */
  @Override public void microphone(Audio.Sink sink, Consumer<String> stopped) throws Exception {
    if (!Edition.ROLE.captures()) throw new IOException("此端没有采音功能");
    AudioFormat wanted = null; TargetDataLine open = null; AudioInputStream input;
    String id = core.db.settings().optString("inputId"); List<Mixer> mixers = new ArrayList<>();
    if (id.isEmpty()) mixers.add(null); // 系统默认
    for (Mixer.Info info : AudioSystem.getMixerInfo()) if (id.isEmpty() || id.equals(inputId(info))) mixers.add(AudioSystem.getMixer(info));
    if (mixers.isEmpty()) throw new IOException("所选麦克风未连接，请在设备设置中重新选择");

    // Tries 16 kHz, then 48 kHz, then 44.1 kHz, all 16-bit mono signed little-endian, and keeps
    // the first rate that any candidate opens.
    for (float rate : new float[] {Audio.RATE, 48000, 44100}) {
      AudioFormat format = new AudioFormat(rate, 16, 1, true, false); DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);
      for (Mixer mixer : mixers) { TargetDataLine candidate = null; try {
        candidate = mixer == null ? (TargetDataLine) AudioSystem.getLine(info) : (TargetDataLine) mixer.getLine(info);
        // Asks for rate*2 bytes, one second of audio (32000 bytes at 16 kHz). If that is refused,
        // it opens with the line's default buffer.
        try { candidate.open(format, (int) (rate * 2)); } catch (LineUnavailableException | IllegalArgumentException e) { candidate.open(format); }
        open = candidate;
      } catch (Exception ignored) { if (candidate != null) candidate.close(); continue; }
        break; }
      if (open != null) { wanted = format; break; }
    }
    if (open == null) throw new IOException("找不到可用麦克风。请连接麦克风并在 Windows 隐私设置中允许桌面应用使用它");
    // line is set before the reader starts, so the reader's identity check holds from its first
    // read.
    line = open; open.start(); input = new AudioInputStream(open);
    AudioInputStream result;
    try {
      // Captures not at 16 kHz are converted by AudioSystem. If that fails, the line is closed and
      // line cleared before rethrowing.
      result = wanted.getSampleRate() == Audio.RATE ? input : AudioSystem.getAudioInputStream(new AudioFormat(Audio.RATE, 16, 1, true, false), input);
    } catch (Exception e) { open.close(); line = null; throw e; }
    TargetDataLine my = open; Thread reader = new Thread(() -> {
      try (AudioInputStream in = result) {
        // Each read asks for sink.preferredSamples() samples into an array of QUIET_READ (6400)
        // samples, so that value must not exceed it.
        byte[] bytes = new byte[2 * Audio.QUIET_READ]; short[] frame = new short[Audio.QUIET_READ];
        ShortBuffer shorts = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        for (int n; line == my && (n = in.read(bytes, 0, 2 * sink.preferredSamples())) >= 0; ) {
          // Reads shorter than 2 bytes hold no whole sample and are skipped. For n 3200 the
          // little-endian view yields 1600 samples.
          if (n > 1) { shorts.position(0); shorts.get(frame, 0, n / 2); sink.accept(frame, n / 2); }
        }
        // End of stream while still current is reported as a disconnect.
        if (line == my) stopped.accept("麦克风已断开，请重新开始照护");
      } catch (Exception e) { if (line == my) stopped.accept("麦克风读取中断。" + Json.message(e)); }
    }, "care-microphone");
    reader.setDaemon(true); reader.start();
  }
  /**
   * Clearing line before stop and close lets the reader see it is no longer current, so closing
   * the line sends no disconnect message.
   */
  @Override public void stopMic() { TargetDataLine old = line; line = null; if (old != null) { old.stop(); old.close(); } }

  @Override public synchronized JSONObject device() {
    // Battery is re-read at most every 30 seconds. A level above 100 or any native failure gives
    // -1, and charging is true only when byte 0 is 1.
    if (System.currentTimeMillis() - powerAt > 30000) { powerAt = System.currentTimeMillis();
      try (Memory status = new Memory(12)) { if (Kernel.API.GetSystemPowerStatus(status)) {
        int value = status.getByte(2) & 255; battery = value <= 100 ? value : -1; charging = status.getByte(0) == 1;
      } } catch (Throwable ignored) { battery = -1; }
    }
    return Json.obj("platform", "Windows", "motion", "", "sensor", false, "battery", battery, "charging", charging,
        "notifications", tray != null, "inputs", Edition.ROLE.captures() ? inputs() : new JSONArray());
  }
  @Override public void reminder(JSONObject event) {
    // Headless runs skip reminders, and unknown kinds get a generic title. The beep follows the
    // sound setting (default on) even without a tray.
    if (hidden) return; String title = labels().getOrDefault(event.optString("kind"), "照护提醒");
    if (tray != null) tray.displayMessage(title, event.optString("device") + " · 请查看照护台", TrayIcon.MessageType.INFO);
    if (core.db.settings().optBoolean("sound", true)) Toolkit.getDefaultToolkit().beep();
  }
  static Map<String, String> labels() {
    // The two parallel arrays must stay the same length and order.
    Map<String, String> map = new HashMap<>(); String[] key = {"drink", "toilet", "help", "find", "discomfort", "cry", "laugh", "shout", "sos"};
    String[] value = {"想喝水", "想上厕所", "需要帮忙", "想找照护者", "身体不舒服", "疑似哭声", "疑似笑声", "疑似喊声", "主动求助"};
    for (int i = 0; i < key.length; i++) map.put(key[i], value[i]); return map;
  }

  /**
   * Tries Edge in app mode from the 32-bit Program Files path, then the default browser, and shows
   * the URL in a dialog if both fail.
   */
  private void show() { try { String edge = System.getenv("ProgramFiles(x86)") + "/Microsoft/Edge/Application/msedge.exe";
      if (new File(edge).isFile()) new ProcessBuilder(edge, "--app=" + link).start(); else java.awt.Desktop.getDesktop().browse(URI.create(link)); }
      catch (Exception e) { JOptionPane.showMessageDialog(null, "请在浏览器打开 " + link); } }
  private void tray() {
    // Any failure, such as a missing icon file, leaves tray null, so reminders skip the balloon
    // and device reports no notifications.
    if (hidden || !SystemTray.isSupported()) return;
    try { BufferedImage icon = ImageIO.read(new File(assets, "ui/mark.png")); PopupMenu menu = new PopupMenu();
      MenuItem open = new MenuItem("打开" + Edition.ROLE.label), quit = new MenuItem("退出" + Edition.ROLE.label);
      open.addActionListener(e -> show()); quit.addActionListener(e -> System.exit(0)); menu.add(open);
      if (Edition.ROLE.captures()) { MenuItem pause = new MenuItem("暂停采音"); pause.addActionListener(e -> core.pause()); menu.add(pause); }
      menu.add(quit);
      tray = new TrayIcon(icon, "稚护灵环 · " + Edition.ROLE.label, menu); tray.setImageAutoSize(true);
      tray.addActionListener(e -> show()); SystemTray.getSystemTray().add(tray);
    } catch (Exception e) { tray = null; }
  }

  class Local extends NanoHTTPD {
    /**
     * Port 0 lets the OS choose a free port on the loopback address.
     */
    Local() { super("127.0.0.1", 0); }
    @Override public Response serve(IHTTPSession http) {
      try { String origin = "http://127.0.0.1:" + getListeningPort(); String url = http.getUri();
        // The Host header must equal this exact loopback address and port.
        if (!("127.0.0.1:" + getListeningPort()).equals(http.getHeaders().get("host"))) return deny();
        // Drops the slash, token and following slash; with token abc, /abc/state becomes state.
        if (!url.startsWith("/" + token + "/")) return deny(); url = url.substring(token.length() + 2);
        Response out;
        if (url.equals("state") && http.getMethod() == Method.GET) out = json(core.state());
        else if (url.equals("act") && http.getMethod() == Method.POST) {
          // act also needs the page's own origin and an exact application/json content type.
          if (!origin.equals(http.getHeaders().get("origin")) || !"application/json".equals(http.getHeaders().get("content-type"))) return deny();
          // Content-Length must be 1 to 16384, and readFully blocks until that many bytes arrive.
          // A non-numeric length ends in the 400 reply.
          int n = Integer.parseInt(http.getHeaders().getOrDefault("content-length", "0")); if (n < 1 || n > 16384) return deny();
          byte[] buf = new byte[n]; new DataInputStream(http.getInputStream()).readFully(buf);
          JSONObject request = Json.parse(new String(buf, StandardCharsets.UTF_8));
          // quit replies first and exits 350 ms later on another thread, and System.exit then runs
          // the shutdown hook.
          if ("quit".equals(request.optString("op"))) { new Thread(() -> { try { Thread.sleep(350); } catch (Exception ignored) {} System.exit(0); }).start();
            out = json(Json.obj("ok", true)); } else out = json(core.action(request));
        } else if (Edition.ROLE.captures() && url.startsWith("audio/") && http.getMethod() == Method.GET) {
          File file = core.db.audio(url.substring(6)); if (file == null) return deny();
          out = newFixedLengthResponse(Response.Status.OK, "audio/wav", new FileInputStream(file), file.length());
        } else if (http.getMethod() == Method.GET && Arrays.asList("", "index.html", "app.js", "role.js", "style.css", "mark.png").contains(url)) {
          if (url.isEmpty()) url = "index.html"; File file = new File(new File(assets, "ui"), url);
          String type = url.endsWith(".html") ? "text/html; charset=utf-8" : url.endsWith(".js") ? "text/javascript; charset=utf-8" : url.endsWith(".png") ? "image/png" : "text/css; charset=utf-8";
          out = newFixedLengthResponse(Response.Status.OK, type, new FileInputStream(file), file.length());
        } else return deny();
        // These headers go only on successful replies; refusals and errors return before this
        // point.
        out.addHeader("Cache-Control", "no-store"); out.addHeader("Referrer-Policy", "no-referrer");
        out.addHeader("X-Content-Type-Options", "nosniff");
        out.addHeader("Content-Security-Policy", "default-src 'self'; img-src 'self' data:; style-src 'self' 'unsafe-inline'; frame-ancestors 'none'; base-uri 'self'; object-src 'none'");
        return out;
      } catch (Exception e) { return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "请求有误"); } }
    private Response json(JSONObject value) { return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", value.toString()); }
    /**
     * Every refusal is an empty 404, so a bad token and a missing file look alike.
     */
    private Response deny() { return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", ""); }
  }

  public static void main(String[] args) throws Exception {
    File jar = new File(Desktop.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    File assets = new File(jar.getParentFile(), "assets");
    File data = new File(System.getenv("LOCALAPPDATA"), Edition.ROLE.appName + "Lan"); boolean hidden = false;
    // A trailing --assets or --data with no value throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < args.length; i++) if (args[i].equals("--assets")) assets = new File(args[++i]);
    else if (args[i].equals("--data")) data = new File(args[++i]); else if (args[i].equals("--headless")) hidden = true;
    data = data.getAbsoluteFile(); assets = assets.getAbsoluteFile(); data.mkdirs();
    Desktop app = new Desktop(assets, data, hidden); File session = new File(data, "session.json");
    // The lock marks the running instance. A second launch waits up to 12 × 180 = 2160 ms for
    // session.json, opens its URL and returns without starting a server.
    RandomAccessFile file = new RandomAccessFile(new File(data, "app.lock"), "rw"); FileLock lock = file.getChannel().tryLock();
    if (lock == null) { for (int i = 0; i < 12 && !session.isFile(); i++) Thread.sleep(180);
      if (session.isFile()) { app.link = Json.from(session).optString("url"); if (!hidden) app.show(); } file.close(); return; }
    // Core must exist before the server starts, because serve calls it. start uses a 5000 ms
    // socket timeout on a non-daemon thread, which keeps the process alive after main returns.
    app.core = new Core(data, "Windows " + Edition.ROLE.label, app); app.api = app.new Local(); app.api.start(5000, false);
    app.link = "http://127.0.0.1:" + app.api.getListeningPort() + "/" + app.token + "/";
    Json.atomic(session, Json.bytes(Json.obj("url", app.link, "pid", ProcessHandle.current().pid()).toString()));
    // The hook stops the server and core, deletes session.json and releases the lock, so a later
    // launch does not reuse a dead URL.
    app.tray(); Runtime.getRuntime().addShutdownHook(new Thread(() -> { app.api.stop(); app.core.close(); try { Files.deleteIfExists(session.toPath()); lock.release(); file.close(); } catch (Exception ignored) {} }));
    if (!hidden) app.show();
  }

  interface Kernel extends StdCallLibrary { Kernel API = Native.load("kernel32", Kernel.class);
    boolean GetSystemPowerStatus(Pointer status); boolean GetProcessInformation(Pointer process, int klass, Pointer data, int bytes);
    boolean SetProcessInformation(Pointer process, int klass, Pointer data, int bytes); Pointer LocalFree(Pointer memory); }
  interface Crypt extends StdCallLibrary { Crypt API = Native.load("Crypt32", Crypt.class);
    boolean CryptProtectData(Pointer in, Pointer name, Pointer entropy, Pointer reserved, Pointer prompt, int flags, Pointer out);
    boolean CryptUnprotectData(Pointer in, Pointer name, Pointer entropy, Pointer reserved, Pointer prompt, int flags, Pointer out); }
}
