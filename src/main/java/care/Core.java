/*
 * Runs a care-monitoring session that keeps settings and events in a Journal, handles pairing and
 * sync through a Peer, and captures and analyses audio on three executors. start() passes
 * microphone setup to the single control thread, which feeds host audio into an Audio.Gate. Gate
 * windows go through submit() to a one-thread inference pool; results that name an event become
 * journal records, wake the peer and may notify the caregiver. A generation counter ties every
 * callback to the capture session that created it, so pause(), failure() and close() make late
 * work a no-op by advancing it, and recordGeneration with clearedAt does the same for reset and
 * clear. action() is the single JSON command entry point and state() builds the snapshot returned
 * to callers.
 */
package care;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Core implements AutoCloseable {
    /**
     * Platform callbacks the core depends on; the defaults let a platform skip power hints,
     * motion, the capture-end notice and session protection, which fails with an IOException
     * unless overridden.
     */
    public interface Host {
        Analyzer models() throws Exception;
        InputStream demo() throws Exception;
        void microphone(Audio.Sink sink, Consumer<String> onFailure) throws Exception;
        void stopMic();
        default void passiveCapturePower(boolean on) { }
        default void analysisPower(boolean on) { }
        default String motion() { return ""; }
        default void captureEnded() { }
        void reminder(JSONObject event);
        JSONObject device();
        default byte[] protect(boolean encrypt, byte[] data) throws Exception {
            throw new IOException("此平台不支持保存登录状态");
        }
    }

    /**
     * Event kinds accepted by review; the button kinds allowed by the signal operation are a
     * subset of these.
     */
    public static final List<String> KINDS = Arrays.asList(
            "drink", "toilet", "help", "find", "discomfort", "cry", "laugh", "shout", "sos");
    /**
     * Kinds accepted by observe; review accepts a kind from either list.
     */
    public static final List<String> OBSERVATIONS =
            Arrays.asList("drank", "usedToilet", "restBegin", "restEnd", "quiet", "walk", "run", "active");

    public final Journal db;
    public final Peer peer;
    private final Host host;
    /**
     * Held around pairing changes and reset so they never interleave; action() always takes it
     * before this object's monitor, never the reverse.
     */
    private final Object links = new Object();
    public boolean linked() { return !peer.group().isEmpty(); }
    public void reconnect() { peer.wake(false); }
    private void wake(boolean continuous) { peer.wake(continuous); }
    /**
     * One thread, so capture setups and demo loading run one at a time in submission order.
     */
    private final ExecutorService control = Executors.newSingleThreadExecutor();
    /**
     * One worker and a queue of 8: once one analysis runs and eight wait, execute throws
     * RejectedExecutionException, which submit counts in dropped rather than blocking the audio
     * path.
     */
    private final ThreadPoolExecutor inference =
            new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(8));
    /**
     * Runs periodic pruning, deferred metering and the single-request timeout.
     */
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor();
    /**
     * Guarded by this; keeps account from queueing a second meter task while one is still pending.
     */
    private boolean meterPending;
    private ScheduledFuture<?> speechTimer;
    /**
     * Epoch millis at which a single request ends, 0 when none is active; only reported by
     * state().
     */
    private volatile long speechUntil;
    private boolean stopping;
    private volatile Analyzer models;
    private volatile String mode = "off";
    private volatile String problem = "";
    private volatile String demoState = "";
    private volatile int dropped;
    /**
     * Advanced by every start and pause; tasks capture it and drop themselves once it has moved
     * on.
     */
    private volatile long generation;
    /**
     * Advanced by reset and clear so analyses submitted earlier are discarded when they finish.
     */
    private int recordGeneration;
    /**
     * Audio windows that started at or before this time are never stored.
     */
    private long clearedAt;
    private volatile Audio.Gate gate;
    /**
     * Samples received but not yet metered; meter turns whole 16000-sample seconds into usage and
     * keeps the remainder.
     */
    private long coveredSamples;
    private volatile boolean closed;

    /**
     * Opens the journal, builds the peer with notifyCare and shareDevice as its callbacks, and
     * starts connecting. The prune task catches its own IOException because an exception escaping
     * scheduleWithFixedDelay would cancel every later run.
     */
    public Core(File database, String encryptionKey, Host host) throws IOException {
        this.host = host;
        db = new Journal(database, encryptionKey);
        peer = new Peer(db, Edition.ROLE, this::notifyCare, this::shareDevice, host);
        reconnect();
        clock.scheduleWithFixedDelay(() -> {
            try { db.prune(); } catch (IOException exception) { problem = Json.message(exception); }
        }, 5, 5, TimeUnit.MINUTES);
    }

    // Records covered seconds of audio (16000 samples each); without flush, waits for at least 5 seconds.
    private synchronized void meter(boolean flush) throws IOException {
        // Example: 85000 pending samples give due 5, so five seconds are written and 5000 samples
        // carry over; 40000 samples without flush give due 2 and nothing is written.
        int due = (int) (coveredSamples / Audio.RATE);
        if (due > 0 && (flush || due >= 5)) {
            db.meter(due, host.motion(), System.currentTimeMillis(), peer.group());
            coveredSamples -= (long) due * Audio.RATE;
        }
        db.saveUsage(flush);
    }
    /**
     * Called from the microphone sink for each chunk, so it drops chunks from a stale or closed
     * session. After 80000 pending samples (five seconds), it schedules a single meter run on the
     * clock thread so the audio callback never waits on journal writes.
     */
    private synchronized void account(long expectedGeneration, int samples) {
        if (generation != expectedGeneration || closed) return;
        coveredSamples += samples;
        if (coveredSamples < 80000L || meterPending) return;
        meterPending = true;
        // meterPending is cleared in finally, so a failed write does not block all later metering.
        clock.execute(() -> {
            synchronized (this) {
                try { meter(false); } catch (IOException exception) {
                    problem = Json.message(exception);
                } finally { meterPending = false; }
            }
        });
    }

    private final Object modelLock = new Object();

    /**
     * Creates the models lazily under modelLock so concurrent analyses build them only once; a
     * failing host.models() leaves models null, which submit uses to recognise a model-open
     * failure.
     */
    private Analyzer load() throws Exception {
        synchronized (modelLock) {
            if (models == null) models = host.models();
            return models;
        }
    }

    private void notifyCare(JSONObject event) {
        // Only the caregiver role forwards to host.reminder, and host exceptions are swallowed so
        // a reminder failure cannot break event creation or peer callbacks.
        if (Edition.ROLE == Role.CAREGIVER) try { host.reminder(event); } catch (Exception ignored) { }
    }

    /**
     * Builds the device summary the peer shares with a group: name from settings, platform fields
     * from host.device() with battery -1 when absent, plus current mode, dropped count and that
     * group's usage.
     */
    private JSONObject shareDevice(String groupIdentifier) {
        JSONObject platform = host.device();
        return Json.obj("name", db.settings().optString("device"),
                "platform", platform.optString("platform"), "battery", platform.optInt("battery", -1),
                "charging", platform.optBoolean("charging"), "sensor", platform.optBoolean("sensor"),
                "motion", platform.optString("motion"), "mode", mode, "dropped", dropped,
                "usage", db.sharedUsage(groupIdentifier));
    }

    public String captureMode() { return mode; }

    public void start() { start(false); }
    /**
     * Does nothing unless the role captures, mode is off, and the core is neither closed nor
     * pausing. Otherwise it claims a new generation and reports loading at once, then leaves the
     * slow microphone setup to the control thread.
     */
    public void start(boolean singleRequest) {
        long operation;
        synchronized (this) {
            if (!Edition.ROLE.captures() || !mode.equals("off") || closed || stopping) return;
            operation = ++generation;
            mode = "loading";
            problem = "";
        }
        control.execute(() -> {
            try {
                synchronized (this) {
                    // The session may have been paused or closed before this task ran.
                    if (operation != generation || closed) return;
                    // A single request skips the room profile and analyses every window.
                    final Audio.RoomProfile profile = singleRequest ? null : new Audio.RoomProfile();
                    Audio.Gate operationGate = new Audio.Gate((samples, started) ->
                            submit(samples, started, false, singleRequest, profile));
                    gate = operationGate;
                    // The passive power hint applies only to continuous listening; a single
                    // request never turns it on.
                    if (!singleRequest) host.passiveCapturePower(true);
                    host.microphone(new Audio.Sink() {
                        public void accept(short[] samples, int count) {
                            // Only the starting operation may forward audio into its gate.
                            if (generation != operation) return;
                            operationGate.push(samples, count);
                            account(operation, count);
                        }
                        public int preferredSamples() {
                            // A single request uses fixed 2560-sample chunks, 0.16 s at 16000
                            // samples per second; continuous listening lets the gate choose.
                            return singleRequest ? Audio.REQUEST_READ : operationGate.preferredSamples();
                        }
                    }, message -> { if (generation == operation) failure(message); });
                    // A failure reported synchronously inside microphone() runs pause on this
                    // thread, which can re-enter the lock and advance generation; the check then
                    // leaves mode off instead of marking a dead session on.
                    if (generation == operation) {
                        mode = "on";
                        wake(false);
                        if (singleRequest) {
                            // The 8-second timer pauses only this operation and tells the host
                            // that capture ended only when that pause actually ran.
                            speechUntil = System.currentTimeMillis() + 8000L;
                            speechTimer = clock.schedule(() -> {
                                if (pause(operation)) host.captureEnded();
                            }, 8L, TimeUnit.SECONDS);
                        }
                    }
                }
            } catch (Throwable error) {
                // Setup errors stop capture only if this session is still current; a newer start
                // or pause wins.
                if (operation == generation) failure("采音未开始。" + Json.message(error));
            }
        });
    }

    // Stops capture and reports why it ended.
    public void failure(String reason) {
        // Pausing before setting problem lets the given reason replace any metering error that
        // pause records.
        pause();
        problem = reason;
        host.captureEnded();
    }

    public void pause() { pause(-1); }
    // A non-negative generation pauses only that session; -1 pauses unconditionally.
    private boolean pause(long operation) {
        Audio.Gate previous;
        synchronized (this) {
            if (stopping || (operation >= 0 && generation != operation)) return false;
            stopping = true;
            ++generation;
            mode = "off";
            previous = gate;
            gate = null;
            speechUntil = 0;
            if (speechTimer != null) { speechTimer.cancel(false); speechTimer = null; }
        }
        try {
            host.stopMic();
            if (previous != null) previous.finish();
            try { meter(true); } catch (Exception exception) { problem = Json.message(exception); }
            // The peer is woken only if a session had actually set up a gate and the core is not
            // closing.
            if (previous != null && !closed) wake(false);
        } finally {
            host.passiveCapturePower(false);
            synchronized (this) { stopping = false; }
        }
        return true;
    }

    /**
     * Captures the group, record generation and capture generation at submission. The result is
     * then filed under the group active when the audio was heard, and dropped if records were
     * cleared in the meantime.
     */
    private void submit(short[] samples, long started, boolean demo, boolean single,
                        Audio.RoomProfile profile) {
        String operationGroup = peer.group();
        int operationRecord;
        long operation;
        synchronized (this) { operationRecord = recordGeneration; operation = generation; }
        try {
            inference.execute(() -> {
                try {
                    // In continuous listening, windows that match the learned room profile skip
                    // the model entirely; the analysis power hint is released in finally even when
                    // analysis throws.
                    if (profile != null && profile.matches(samples)) return;
                    if (profile != null) host.analysisPower(true);
                    JSONObject found;
                    try {
                        found = load().analyze(samples, single);
                    } finally {
                        if (profile != null) host.analysisPower(false);
                    }
                    if (profile != null) profile.learn(samples, found.optBoolean("stationaryRoom"));
                    JSONArray describedIntents = found.optJSONArray("intents");
                    JSONArray detectedSounds = found.optJSONArray("sounds");
                    // Takes the first intent if there is one, otherwise the first sound's kind,
                    // otherwise empty; for example no intents and sounds [{kind: cry}] give cry.
                    String topEvent = describedIntents.length() > 0 ? describedIntents.optString(0)
                            : detectedSounds.length() > 0 ? detectedSounds.optJSONObject(0).optString("kind") : "";
                    synchronized (this) {
                        // Discards the result if clear or reset ran after submission, the window
                        // began at or before the last clear, or the core closed.
                        if (operationRecord != recordGeneration || started <= clearedAt || closed) return;
                        if (!topEvent.isEmpty()) {
                            // Live results are cut down to intents and sounds before saving; demo
                            // results keep the full analysis and no group.
                            if (!demo) found = Json.obj("intents", describedIntents, "sounds", detectedSounds);
                            JSONObject saved = db.create(demo ? "demo" : "mic", topEvent, found, samples,
                                    started, demo ? "" : operationGroup);
                            if (!demo) { wake(true); notifyCare(saved); }
                        }
                        if (demo) demoState = topEvent.isEmpty() ? "样例已分析，未形成候选提醒" : "样例识别完成";
                    }
                } catch (Throwable error) {
                    if (demo) demoState = "样例失败。" + Json.message(error);
                    else if (models == null && generation == operation && mode.equals("on")) {
                        failure("无法打开声音模型。" + Json.message(error));
                    } else problem = "声音分析失败。" + Json.message(error);
                }
            });
        } catch (RejectedExecutionException busy) { synchronized (this) { dropped++; } if (demo) demoState = "分析繁忙，稍后可重试"; }
    }

    /**
     * Ignored while a demo analysis is already in progress. Otherwise it reads the host's sample
     * WAV, capped at 3 MiB, on the control thread and submits it as a single request with no room
     * profile.
     */
    private void demo() {
        if ("分析中".equals(demoState)) return;
        demoState = "分析中";
        control.execute(() -> {
            try {
                short[] samples = Audio.pcmWav(Json.read(host.demo(), 3 * 1024 * 1024));
                submit(samples, System.currentTimeMillis(), true, true, null);
            } catch (Throwable error) { demoState = "样例失败。" + Json.message(error); }
        });
    }

    public JSONObject state() {
        JSONObject data = db.settings();
        JSONObject link = peer.state();
        JSONArray events = db.list(Edition.ROLE, peer.group());
        JSONObject settings = Json.obj("notice", data.optBoolean("notice"), "device", data.optString("device"),
                "handler", data.optString("handler"), "focus", data.optString("focus", "drink"),
                "audioHours", data.optInt("audioHours", 0), "sound", data.optBoolean("sound", true),
                "uid", data.optString("uid"), "inputId", data.optString("inputId"));
        // Input level on a 0-100 scale derived from the gate's RMS in dBFS.
        Audio.Gate current = gate;
        // Maps RMS onto 0-100 at 40 points per decade: rms 3277 is about 0.1 of full scale, giving
        // 100 - 40 = 60; full scale gives 100; rms below about 104 clamps to 0. The floor of 1
        // avoids log10(0).
        int level = current == null ? 0 : (int) Math.min(100,
                Math.max(0, 100 + 40 * Math.log10(Math.max(1, current.rms) / 32768.0)));
        // A capturing role reports its own usage; otherwise the remote device's usage from the
        // peer state is used, or an empty object when there is none.
        JSONObject usage = Edition.ROLE.captures() ? db.usage() : link.optJSONObject("remote").optJSONObject("usage");
        return Json.obj("role", Edition.ROLE.id, "mode", mode, "speechUntil", speechUntil, "error", problem, "demo", demoState,
                "queued", inference.getQueue().size(), "dropped", dropped, "level", level, "device", host.device(),
                "settings", settings, "peer", link, "events", events, "usage", usage == null ? Json.obj() : usage, "version", "1.9.2");
    }

    /**
     * Checks role permission first, and allows only notice until the usage notice has been
     * accepted. Every error, runtime ones included, comes back as ok false with a message rather
     * than being thrown.
     */
    public JSONObject action(JSONObject input) {
        try {
            String operation = input.optString("op");
            if (!Edition.ROLE.permits(operation)) throw new IOException("此操作不属于" + Edition.ROLE.label);
            if (operation.equals("notice")) {
                db.configure(Json.obj("notice", true));
                return Json.obj("ok", true);
            }
            if (!db.settings().optBoolean("notice")) throw new IOException("请先阅读使用与隐私说明");
            if (operation.equals("reset")) {
                // Reset is refused while capturing or while a pause is still running.
                if (!mode.equals("off") || stopping) throw new IOException("请先停止采音");
                synchronized (links) {
                    peer.unlink();
                    synchronized (this) {
                        ++recordGeneration;
                        clearedAt = System.currentTimeMillis();
                        coveredSamples = 0;
                        demoState = "";
                        db.purge("Windows " + Edition.ROLE.label);
                    }
                }
                return Json.obj("ok", true);
            }
            switch (operation) {
                case "start" -> start();
                case "speak" -> start(true);
                case "pause" -> pause();
                case "demo" -> demo();
                case "signal" -> {
                    String kind = input.optString("kind");
                    // Buttons accept six of the KINDS. The event is created directly with no clip,
                    // the peer is woken immediately and the caregiver is notified.
                    if (!Arrays.asList("sos", "drink", "toilet", "find", "help", "discomfort").contains(kind))
                        throw new IOException("未识别的按钮");
                    JSONObject button = db.create("button", kind, Json.obj(), null,
                            System.currentTimeMillis(), peer.group());
                    wake(true);
                    notifyCare(button);
                    return Json.obj("ok", true, "id", button.optString("id"));
                }
                case "review" -> {
                    String kind = input.optString("kind");
                    if (!KINDS.contains(kind) && !OBSERVATIONS.contains(kind))
                        throw new IOException("记录类别无效");
                    db.update(input.optString("id"), input.optString("status"), input.optString("source"),
                            input.optString("handler"), input.optString("note"), kind,
                            input.optLong("expected"));
                }
                case "observe" -> {
                    String kind = input.optString("kind");
                    String handler = Json.shortText(input.optString("handler"), 32);
                    if (!OBSERVATIONS.contains(kind) || handler.isEmpty())
                        throw new IOException("请选择观察事项并填写记录人");
                    JSONObject observed = db.observe(kind, handler, Json.shortText(input.optString("note"), 200),
                            System.currentTimeMillis(), "");
                    return Json.obj("ok", true, "id", observed.optString("id"));
                }
                case "delete" -> db.delete(input.optString("id"));
                case "forgetClip" -> db.forgetClip(input.optString("id"));
                case "clear" -> {
                    // Advancing the record generation discards results from analyses already in flight.
                    synchronized (this) { db.clear(); ++recordGeneration; clearedAt = System.currentTimeMillis(); coveredSamples = 0; demoState = ""; }
                }
                case "settings" -> {
                    String device = Json.shortText(input.optString("device"), 32);
                    if (device.isEmpty()) throw new IOException("请输入设备名称");
                    // Only a capturing role may set audio retention, which must be 0, 1, 24 or 72
                    // hours; pruning runs right after the new value is saved.
                    if (Edition.ROLE.captures()) {
                        int retention = input.optInt("audioHours", 0);
                        if (!Arrays.asList(0, 1, 24, 72).contains(retention))
                            throw new IOException("音频保留时间无效");
                        db.configure(Json.obj("device", device, "audioHours", retention, "inputId",
                                Json.shortText(input.optString("inputId", db.settings().optString("inputId")), 64)));
                        db.prune();
                    } else {
                        db.configure(Json.obj("device", device, "handler", Json.shortText(input.optString("handler"), 32),
                                "sound", input.optBoolean("sound", true)));
                    }
                }
                case "receive", "pair", "unlink" -> {
                    synchronized (links) {
                        // Pairing changes are refused unless capture is off.
                        if (!mode.equals("off")) throw new IOException("请先停止采音再更换配对");
                        if (operation.equals("receive")) peer.receive();
                        else {
                            synchronized (this) {
                                // Pending seconds are flushed before the group changes because
                                // meter charges them to peer.group(); the remainder is then
                                // discarded.
                                meter(true);
                                if (operation.equals("pair")) {
                                    peer.pair(input.optString("code"));
                                    peer.wake(false);
                                } else peer.unlink();
                                coveredSamples = 0;
                            }
                        }
                    }
                }
                default -> throw new IOException("未识别的操作");
            }
            return Json.obj("ok", true);
        } catch (Throwable error) {
            return Json.obj("ok", false, "error", Json.message(error));
        }
    }

    @Override public void close() {
        // closed is set first so account and analyses that finish late ignore their work during
        // shutdown. The models are closed only if both pools stop within 4 seconds each, so they
        // are never closed under a running analysis. The peer is closed last in every case.
        closed = true;
        pause();
        clock.shutdownNow();
        control.shutdownNow();
        inference.shutdownNow();
        try {
            if (inference.awaitTermination(4, TimeUnit.SECONDS)
                    && control.awaitTermination(4, TimeUnit.SECONDS) && models != null) models.close();
        } catch (Exception ignored) { }
        peer.close();
    }
}
