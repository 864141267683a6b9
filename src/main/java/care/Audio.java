/*
 * Converts between 16 kHz mono 16-bit PCM and WAV bytes, and splits a live sample stream into
 * speech segments. Gate.push regroups reads of any size into 20 ms frames and scores each frame's
 * level against adaptive noise floors. It hands each finished segment, with its start time, to a
 * Segment callback. RoomProfile learns the spread of three frame features from a quiet recording,
 * then accepts up to two later clips that stay inside it.
 */
package care;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public final class Audio {
  public static final int RATE = 16_000, FRAME = 320, QUIET_READ = 6_400, ACTIVE_READ = 3_840, REQUEST_READ = 2_560;
  private Audio() {}

  public interface Sink {
    void accept(short[] pcm, int size);
    default int preferredSamples() { return REQUEST_READ; }
  }

  /**
   * Writes a 44-byte header for one channel of 16-bit samples at RATE, so the byte rate is RATE *
   * 2.
   */
  public static byte[] wav(short[] pcm) {
    int bytes = pcm.length * 2;
    ByteBuffer b = ByteBuffer.allocate(44 + bytes).order(ByteOrder.LITTLE_ENDIAN);
    b.put(Json.bytes("RIFF")).putInt(36 + bytes).put(Json.bytes("WAVEfmt ")).putInt(16)
     .putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2).putShort((short) 2)
     .putShort((short) 16).put(Json.bytes("data")).putInt(bytes);
    for (short sample : pcm) b.putShort(sample);
    return b.array();
  }

  public static short[] pcmWav(byte[] raw) throws IOException {
    if (raw.length < 44) throw new IOException("WAV 文件过短");
    ByteBuffer b = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
    // "RIFF" and "WAVE" read as little-endian ints
    if (b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157) throw new IOException("需要 PCM WAV");
    int rate = 0, dataAt = 0, dataSize = 0; short channels = 0, bits = 0;
    // Walks the chunks from offset 12, taking format fields from a chunk of at least 16 bytes and
    // stopping at the data chunk.
    for (int p = 12; p + 8 <= raw.length;) {
      int id = b.getInt(p), size = b.getInt(p + 4);
      p += 8;
      if (size < 0 || size > raw.length - p) throw new IOException("WAV 数据截断");
      if (id == 0x20746d66 && size >= 16) {
        if (b.getShort(p) != 1) throw new IOException("需要整数 PCM");
        channels = b.getShort(p + 2); rate = b.getInt(p + 4); bits = b.getShort(p + 14);
      } else if (id == 0x61746164) { dataAt = p; dataSize = size; break; }
      // Chunks are padded to even length, so an odd size skips one extra byte.
      p += size + (size & 1);
    }
    if (dataAt <= 0) throw new IOException("WAV 缺少音频数据");
    if (rate <= 0 || channels < 1 || bits != 16) throw new IOException("仅支持 16 位 PCM WAV");
    int frames = dataSize / (2 * channels);
    if (frames == 0 || frames / (double) rate > 30) throw new IOException("请选择 30 秒以内的片段");
    // Linear resampling of the first channel to RATE
    short[] out = new short[(int) Math.round(frames * (double) RATE / rate)];
    for (int i = 0; i < out.length; i++) {
      // Maps each output sample back to a fractional source frame; from 44.1 kHz, i = 1 gives
      // 2.75625, weighting frames 2 and 3 by 0.24375 and 0.75625.
      double src = (double) i * rate / RATE;
      int a = Math.min((int) src, frames - 1), z = Math.min(a + 1, frames - 1);
      double mix = src - a;
      out[i] = (short) Math.round(b.getShort(dataAt + a * 2 * channels) * (1 - mix) + b.getShort(dataAt + z * 2 * channels) * mix);
    }
    return out;
  }

  public interface Segment { void ready(short[] pcm, long startMillis); }

  /**
   * The profile is usable only while remaining is positive: a successful learn allows two matches,
   * and any failed match clears it.
   */
  public static final class RoomProfile {
    private final double[] low = new double[3], high = new double[3]; private int remaining;
    // Level, high-frequency ratio and 16-sample periodicity ratio of one frame
    private static void fingerprint(short[] p, int at, double[] out) {
      double energy = 0, delta = 0, periodic = 0;
      // Starting at 16 and stepping by 2 uses 152 samples, matching the divisor below.
      for (int i = 16; i < FRAME; i += 2) {
        short current = p[at + i]; int change = current - p[at + i - 1], echo = current - p[at + i - 16];
        energy += current * (double) current; delta += change * (double) change; periodic += echo * (double) echo;
      }
      out[0] = Math.sqrt(energy / ((FRAME - 16) / 2)); out[1] = Math.sqrt(delta / Math.max(1, energy)); out[2] = Math.sqrt(periodic / Math.max(1, energy));
    }
    public void learn(short[] pcm, boolean quiet) {
      remaining = 0; if (!quiet || pcm.length < RATE * 3) return;
      // Drops 15 frames (300 ms) at each end; a 3 s clip has 150 frames, 120 used.
      int skip = 15, use = pcm.length / FRAME - skip * 2;
      double[][] values = new double[3][use]; double[] current = new double[3];
      for (int i = 0; i < use; i++) { fingerprint(pcm, (skip + i) * FRAME, current); for (int j = 0; j < 3; j++) values[j][i] = current[j]; }
      for (int j = 0; j < 3; j++) {
        // Bounds come from the 5th and 95th percentiles, indices 6 and 114 for 120 frames.
        Arrays.sort(values[j]); double first = values[j][use / 20], last = values[j][19 * use / 20];
        // A near-zero feature, or one varying more than 2.6 times, leaves remaining at 0, so no
        // profile.
        if (first <= 0.01 || last > first * 2.6) return;
        low[j] = first * 0.77; high[j] = last * 1.25;
      }
      remaining = 2;
    }
    public boolean matches(short[] p) {
      if (remaining == 0 || p.length < RATE * 3) return false;
      double[] current = new double[3]; int run = 0, escaped = 0;
      for (int at = 0; at + FRAME <= p.length; at += FRAME) {
        fingerprint(p, at, current); boolean changed = false;
        for (int j = 0; j < 3; j++) changed |= current[j] < low[j] || current[j] > high[j];
        // Two out-of-range frames in a row, or a sixth isolated one, fails the match and discards
        // the profile.
        if (changed && (run++ != 0 || ++escaped > 5)) { remaining = 0; return false; }
        if (!changed) run = 0;
      }
      remaining--; return true;
    }
  }

  public static final class Gate {
    /**
     * PRE is 300 ms of pre-roll, TAIL ends a segment after 720 ms of quiet, MAX caps it at 9 s.
     */
    private static final int PRE = 15, TAIL = 36, MAX = 450;
    // Room for the pre-roll frames plus the longest segment
    private final short[][] history = new short[PRE][FRAME]; private final short[] segment = new short[(PRE + MAX + 1) * FRAME], frame = new short[FRAME];
    private final Segment sink; private int preHead, preSize, used, inFrame, activeFrames, voiced, quiet, softRun, idleFrames; private double floor = 70, softFloor = -1; public volatile double rms; private long started;
    public Gate(Segment sink) { this.sink = sink; }
    public synchronized void push(short[] p, int size) {
      long nowMillis = System.currentTimeMillis();
      for (int off = 0; off < size;) {
        // Each frame's end time assumes the read's last sample arrives now; with 3,840 samples the
        // first frame ended 220 ms ago.
        if (inFrame == 0 && size - off >= FRAME) { onFrame(p, off, nowMillis - (size - off - FRAME) * 1000L / RATE); off += FRAME; continue; }
        int take = Math.min(FRAME - inFrame, size - off); System.arraycopy(p, off, frame, inFrame, take); inFrame += take; off += take;
        if (inFrame == FRAME) { onFrame(frame, 0, nowMillis - (size - off) * 1000L / RATE); inFrame = 0; }
      }
    }
    /**
     * Asks for 400 ms reads only after 30 idle frames with no open segment.
     */
    public synchronized int preferredSamples() { return used == 0 && idleFrames >= 30 ? QUIET_READ : ACTIVE_READ; }
    private void onFrame(short[] p, int at, long endMillis) {
      long sum = 0; for (int i = at; i < at + FRAME; i++) sum += p[i] * p[i]; rms = sum == 0 ? 0 : Math.sqrt(sum / (double) FRAME);
      // softFloor falls fast and rises slowly; below 105, frames beating it 1.85 times before a
      // segment, or 1.55 times during one, build softRun.
      if (softFloor < 0) softFloor = Math.max(8, rms); softRun = softFloor < 105 && rms > Math.max(32, softFloor * (used == 0 ? 1.85 : 1.55)) ? Math.min(3, softRun + 1) : 0; softFloor += (Math.max(8, rms) - softFloor) * (rms < softFloor ? .15 : .016);
      boolean active = rms > Math.max(115, Math.min(1_200, floor * 2.5)) || softRun >= 2;
      if (used == 0 && !active) { idleFrames = Math.min(30, idleFrames + 1); floor = floor * .98 + .02 * Math.max(8, rms); System.arraycopy(p, at, history[preHead], 0, FRAME); preHead = (preHead + 1) % PRE; preSize = Math.min(PRE, preSize + 1); return; }
      idleFrames = 0;
      // Replays the ring oldest first; with 15 frames buffered, started falls 320 ms before the
      // current frame's end.
      if (used == 0) { for (int i = 0; i < preSize; i++) append(history[(preHead - preSize + i + PRE) % PRE], 0); started = endMillis - 20L * (preSize + 1); preSize = 0; }
      append(p, at); activeFrames++; if (active) { voiced++; quiet = 0; } else quiet++;
      if (quiet >= TAIL || activeFrames >= MAX) emit();
    }
    private void append(short[] p, int at) { System.arraycopy(p, at, segment, used, FRAME); used += FRAME; }
    /**
     * Segments with fewer than five loud frames are dropped; the copy lets the buffer be reused.
     */
    private void emit() { if (voiced >= 5) sink.ready(Arrays.copyOf(segment, used), started); quiet = voiced = activeFrames = used = 0; }
    /**
     * Flushes an open segment and discards pre-roll and a partial frame, while both floors
     * persist.
     */
    public synchronized void finish() { if (used > 0) emit(); preSize = inFrame = 0; rms = 0; }
  }
}
