/*
 * The program's store in one folder: settings.json in plain JSON, and journal.dat holding the
 * records and usage figures as AES-GCM under a key derived from the encryption key, plus kept
 * clips as WAV files under clips/. Every record carries who changed it last (editor) and when
 * (stamp, rising with every change), and synced, the last stamp the other side acknowledged; Peer
 * syncs each device's own changes through outgoing, acknowledge, receiveRequest and receiveReview.
 */
package care;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Journal {
  /** Fields a review changes; the caregiver sends them with id, editor and stamp. */
  private static final String[] REVIEWED = {"status", "source", "handler", "note", "kind"};
  /** Most records one exchange carries each way; Peer refuses a larger batch. */
  static final int BATCH = 28;

  public final File settingsFile;
  private final File store, clips;
  private final Map<String, JSONObject> records = new LinkedHashMap<>();
  private JSONObject settings;
  /** This device's usage figures, and the figures per group. */
  private JSONObject usage = figures(), shared = Json.obj();
  private String key;
  private long lastStamp, usageSaved;
  private boolean usageDirty;

  public Journal(File folder, String encryptionKey) throws IOException {
    folder.mkdirs();
    settingsFile = new File(folder, "settings.json");
    store = new File(folder, "journal.dat");
    clips = new File(folder, "clips");
    settings = settingsFile.isFile() ? Json.from(settingsFile) : Json.obj();
    if (!validId(settings.optString("uid"))) configure(Json.obj("uid", Json.id()));
    key = derive(encryptionKey);
    if (!store.isFile()) return;
    JSONObject data;
    try { data = Json.parse(new String(Peer.aes(false, key, Files.readAllBytes(store.toPath())), StandardCharsets.UTF_8)); }
    catch (Exception e) { throw new IOException("记录文件无法读取，请在原系统用户下打开"); }
    JSONArray saved = data.optJSONArray("records");
    for (int i = 0; saved != null && i < saved.length(); i++) {
      JSONObject record = saved.getJSONObject(i);
      records.put(record.getString("id"), record);
      lastStamp = Math.max(lastStamp, record.optLong("stamp"));
    }
    if (data.optJSONObject("usage") != null) usage = data.getJSONObject("usage");
    if (data.optJSONObject("shared") != null) shared = data.getJSONObject("shared");
  }

  /** Exactly the ids Json.id makes: 22 URL-safe characters, the last holding two bits. */
  public static boolean validId(String id) { return id != null && id.matches("[A-Za-z0-9_-]{21}[AQgw]"); }

  private static String derive(String encryptionKey) throws IOException {
    try { return Peer.b64(MessageDigest.getInstance("SHA-256").digest(Json.bytes(encryptionKey))); }
    catch (Exception e) { throw new IOException("无法生成记录密钥"); }
  }

  private static JSONObject figures() { return Json.obj("seconds", 0, "motion", Json.obj(), "at", 0); }

  private String uid() { return settings.optString("uid"); }

  private File clip(String id) { return new File(clips, id + ".wav"); }

  private long nextStamp() { return lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1); }

  private void save() throws IOException {
    JSONArray all = new JSONArray();
    for (JSONObject record : records.values()) all.put(record);
    byte[] plain = Json.bytes(Json.obj("records", all, "usage", usage, "shared", shared).toString());
    byte[] sealed;
    try { sealed = Peer.aes(true, key, plain); } catch (Exception e) { throw new IOException("记录无法加密保存"); }
    Json.atomic(store, sealed);
    usageDirty = false;
    usageSaved = System.currentTimeMillis();
  }

  public synchronized JSONObject settings() { return Json.copy(settings); }

  public synchronized void configure(JSONObject changes) throws IOException {
    for (String name : changes.keySet()) settings.put(name, changes.get(name));
    Json.atomic(settingsFile, Json.bytes(settings.toString(2)));
  }

  private JSONObject add(String source, String kind, JSONObject found, long at, String group, String status,
                         String handler, String note) {
    JSONObject record = Json.obj("id", Json.id(), "kind", kind, "source", source, "at", at,
        "device", settings.optString("device"), "group", group, "status", status, "handler", handler,
        "note", note, "found", Json.copy(found), "editor", uid(), "stamp", nextStamp(), "synced", 0);
    records.put(record.getString("id"), record);
    return record;
  }

  /** A new record with status new; the clip is kept only when samples are given and audioHours > 0. */
  public synchronized JSONObject create(String source, String kind, JSONObject found, short[] samples,
                                        long started, String group) throws IOException {
    JSONObject record = add(source, kind, found, started, group, "new", "", "");
    if (samples != null && settings.optInt("audioHours", 0) > 0) {
      clips.mkdirs();
      Json.atomic(clip(record.getString("id")), Audio.wav(samples));
    }
    save();
    return Json.copy(record);
  }

  /** An observation written down by the caregiver, so it is stored as done. */
  public synchronized JSONObject observe(String kind, String handler, String note, long at, String group) throws IOException {
    JSONObject record = add("observe", kind, Json.obj(), at, group, "done", handler, note);
    save();
    return Json.copy(record);
  }

  /** Refuses a missing record, and one whose stamp is not the one the page showed. */
  public synchronized void update(String id, String status, String source, String handler, String note,
                                  String kind, long expected) throws IOException {
    JSONObject record = records.get(id);
    if (record == null) throw new IOException("记录不存在或已删除");
    if (record.optLong("stamp") != expected) throw new IOException("记录已被更新，请查看最新内容后再提交");
    record.put("status", status).put("source", source).put("handler", handler).put("note", note).put("kind", kind)
        .put("editor", uid()).put("stamp", nextStamp());
    save();
  }

  public synchronized void delete(String id) throws IOException {
    if (records.remove(id) == null) return;
    Files.deleteIfExists(clip(id).toPath());
    save();
  }

  public synchronized void forgetClip(String id) throws IOException {
    if (records.containsKey(id)) Files.deleteIfExists(clip(id).toPath());
  }

  /** The kept clip of a record, or null. */
  public synchronized File audio(String id) {
    File file = clip(id);
    return records.containsKey(id) && file.isFile() ? file : null;
  }

  private void dropClips(long before) throws IOException {
    File[] kept = clips.listFiles();
    if (kept != null) for (File file : kept) if (file.lastModified() <= before) Files.deleteIfExists(file.toPath());
  }

  public synchronized void clear() throws IOException {
    records.clear();
    dropClips(Long.MAX_VALUE);
    save();
  }

  /** Wipes records, clips, usage and every setting but uid, and goes on under the given key. */
  public synchronized void purge(String encryptionKey) throws IOException {
    records.clear();
    dropClips(Long.MAX_VALUE);
    usage = figures();
    shared = Json.obj();
    settings = Json.obj("uid", uid());
    configure(Json.obj());
    key = derive(encryptionKey);
    save();
  }

  /** Drops clips older than audioHours; 0 keeps none. */
  public synchronized void prune() throws IOException {
    dropClips(System.currentTimeMillis() - settings.optInt("audioHours", 0) * 3_600_000L);
  }

  /** The records of the group and the local ones, newest first. */
  public synchronized JSONArray list(Role role, String group) {
    List<JSONObject> shown = new ArrayList<>();
    for (JSONObject record : records.values()) {
      String own = record.optString("group");
      if (own.isEmpty() || own.equals(group)) shown.add(record);
    }
    shown.sort(Comparator.comparingLong((JSONObject r) -> r.optLong("at")).thenComparingLong(r -> r.optLong("stamp")).reversed());
    JSONArray out = new JSONArray();
    for (JSONObject record : shown) {
      JSONObject copy = Json.copy(record);
      if (role.captures()) copy.put("clip", clip(record.getString("id")).isFile());
      out.put(copy);
    }
    return out;
  }

  /**
   * This device's own unacknowledged changes in the group, oldest first, at most one batch: whole
   * records from a recipient, the reviewed fields from a caregiver.
   */
  public synchronized JSONArray outgoing(String group, Role role) {
    List<JSONObject> changed = new ArrayList<>();
    for (JSONObject record : records.values())
      if (group.equals(record.optString("group")) && uid().equals(record.optString("editor"))
          && record.optLong("synced") != record.optLong("stamp")) changed.add(record);
    changed.sort(Comparator.comparingLong(r -> r.optLong("stamp")));
    JSONArray out = new JSONArray();
    for (JSONObject record : changed.subList(0, Math.min(BATCH, changed.size()))) {
      if (role.captures()) { out.put(Json.copy(record)); continue; }
      JSONObject review = Json.obj("id", record.getString("id"), "editor", record.optString("editor"), "stamp", record.optLong("stamp"));
      for (String field : REVIEWED) review.put(field, record.optString(field));
      out.put(review);
    }
    return out;
  }

  /** Marks synced each record in the group whose id, editor and stamp a receipt names. */
  public synchronized void acknowledge(JSONArray receipts, String group) throws IOException {
    boolean changed = false;
    for (int i = 0; i < receipts.length(); i++) {
      JSONObject receipt = receipts.optJSONObject(i), record = receipt == null ? null : records.get(receipt.optString("id"));
      if (record == null || !group.equals(record.optString("group"))
          || !record.optString("editor").equals(receipt.optString("editor")) || record.optLong("stamp") != receipt.optLong("stamp")) continue;
      record.put("synced", record.optLong("stamp"));
      changed = true;
    }
    if (changed) save();
  }

  /** Stores a new request of the bound recipient; an invalid or already held id gives null. */
  public synchronized JSONObject receiveRequest(JSONObject request, String group, String caller) throws IOException {
    String id = request.optString("id");
    if (!validId(id) || records.containsKey(id)) return null;
    long stamp = request.optLong("stamp");
    JSONObject found = request.optJSONObject("found");
    JSONObject record = Json.obj("id", id, "kind", request.optString("kind"), "source", request.optString("source"),
        "at", request.optLong("at"), "device", request.optString("device"), "group", group,
        "status", request.optString("status", "new"), "handler", request.optString("handler"),
        "note", request.optString("note"), "found", found == null ? Json.obj() : found,
        "editor", caller, "stamp", stamp, "synced", stamp);
    records.put(id, record);
    lastStamp = Math.max(lastStamp, stamp);
    save();
    return Json.copy(record);
  }

  /** Applies the bound caregiver's review when it is newer than the record, and marks it synced. */
  public synchronized void receiveReview(JSONObject review, String group, String remoteUid) throws IOException {
    JSONObject record = records.get(review.optString("id"));
    long stamp = review.optLong("stamp");
    if (record == null || !group.equals(record.optString("group")) || stamp <= record.optLong("stamp")) return;
    for (String field : REVIEWED) record.put(field, review.optString(field));
    record.put("editor", remoteUid).put("stamp", stamp).put("synced", stamp);
    lastStamp = Math.max(lastStamp, stamp);
    save();
  }

  private static void count(JSONObject figures, int seconds, String motion, long at) {
    figures.put("seconds", figures.optLong("seconds") + seconds).put("at", at);
    if (motion == null || motion.isEmpty()) return;
    JSONObject motions = figures.optJSONObject("motion");
    if (motions == null) figures.put("motion", motions = Json.obj());
    motions.put(motion, motions.optLong(motion) + seconds);
  }

  /** Adds covered listening seconds to this device's figures and to the group's. */
  public synchronized void meter(int seconds, String motion, long at, String group) {
    count(usage, seconds, motion, at);
    if (!group.isEmpty()) {
      if (shared.optJSONObject(group) == null) shared.put(group, figures());
      count(shared.getJSONObject(group), seconds, motion, at);
    }
    usageDirty = true;
  }

  public synchronized JSONObject usage() { return Json.copy(usage); }

  public synchronized JSONObject sharedUsage(String group) {
    JSONObject figures = shared.optJSONObject(group);
    return figures == null ? figures() : Json.copy(figures);
  }

  /** Writes pending usage at once when flush, else at most once a minute. */
  public synchronized void saveUsage(boolean flush) throws IOException {
    if (usageDirty && (flush || System.currentTimeMillis() - usageSaved >= 60_000)) save();
  }
}
