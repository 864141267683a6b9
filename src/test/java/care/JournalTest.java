/*
 * The Journal's rules that pairing and the page rest on: sync batches and stamps, the encrypted
 * store, clips and usage.
 */
package care;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Two temporary folders give two Journals, each with its own uid, standing for the two sides of a
 * pairing.
 */
class JournalTest {
  @TempDir File near, far;

  /**
   * Keeps just id, editor and stamp from each change, the three fields acknowledge matches
   * against.
   */
  static JSONArray receipts(JSONArray changes) {
    JSONArray out = new JSONArray();
    for (int i = 0; i < changes.length(); i++) {
      JSONObject change = changes.getJSONObject(i);
      out.put(Json.obj("id", change.getString("id"), "editor", change.getString("editor"), "stamp", change.getLong("stamp")));
    }
    return out;
  }

  @Test void syncSendsOwnChangesInBatchesUntilAcknowledged() throws IOException {
    Journal recipient = new Journal(near, "k"), caregiver = new Journal(far, "k");
    String recipientUid = recipient.settings().getString("uid"), caregiverUid = caregiver.settings().getString("uid");
    // Thirty records in group g with at 0 to 29, plus one in group other that outgoing for g must
    // skip.
    for (int i = 0; i < 30; i++) recipient.create("button", "drink", Json.obj(), null, i, "g");
    recipient.create("button", "sos", Json.obj(), null, 99, "other");
    JSONArray batch = recipient.outgoing("g", Role.RECIPIENT);
    // BATCH caps the first exchange at 28, and sorting by stamp puts the earliest record, at 0,
    // first.
    assertEquals(28, batch.length());
    assertEquals(0, batch.getJSONObject(0).getLong("at"));
    for (int i = 0; i < batch.length(); i++) assertTrue(caregiver.receiveRequest(batch.getJSONObject(i), "g", recipientUid) != null);
    // A repeated id gives null, and "../settings" fails validId, so an id shaped like a path never
    // becomes a record or a clip file name.
    assertNull(caregiver.receiveRequest(batch.getJSONObject(0), "g", recipientUid));
    assertNull(caregiver.receiveRequest(Json.obj("id", "../settings", "kind", "sos"), "g", recipientUid));
    recipient.acknowledge(receipts(batch), "g");
    // Acknowledging the 28 leaves 2 unsynced records in g; the one in group other is never
    // counted.
    assertEquals(2, recipient.outgoing("g", Role.RECIPIENT).length());
    assertEquals(28, caregiver.list(Role.CAREGIVER, "g").length());
    // Received records carry the recipient's uid as editor and synced equal to stamp, so the
    // caregiver has none of its own to send.
    assertEquals(0, caregiver.outgoing("g", Role.CAREGIVER).length());

    JSONObject first = batch.getJSONObject(0);
    // The received record kept the sender's stamp, so the stamp from the batch passes the
    // expected-stamp check.
    caregiver.update(first.getString("id"), "done", "button", "小林", "已送水", "drink", first.getLong("stamp"));
    JSONArray reviews = caregiver.outgoing("g", Role.CAREGIVER);
    assertEquals(1, reviews.length());
    JSONObject review = reviews.getJSONObject(0);
    assertEquals(caregiverUid, review.getString("editor"));
    assertFalse(review.has("found"));
    // This review repeats the record's current stamp, and receiveReview ignores any stamp not
    // greater than the record's, so its status is never applied.
    recipient.receiveReview(Json.obj("id", first.getString("id"), "stamp", first.getLong("stamp"), "status", "false"), "g", caregiverUid);
    recipient.receiveReview(review, "g", caregiverUid);
    // Group g holds 30 records here, listed newest by at first, so index 29 is the one created
    // with at 0.
    JSONObject applied = recipient.list(Role.RECIPIENT, "g").getJSONObject(29);
    assertEquals("done", applied.getString("status"));
    assertEquals("小林", applied.getString("handler"));
    // Marking synced equal to stamp keeps the recipient from sending the reviewed record back.
    assertEquals(applied.getLong("stamp"), applied.getLong("synced"));
    caregiver.acknowledge(receipts(reviews), "g");
    assertEquals(0, caregiver.outgoing("g", Role.CAREGIVER).length());
  }

  @Test void storeIsEncryptedUnderItsKeyAndPurgeKeepsOnlyTheUid() throws IOException {
    Journal journal = new Journal(near, "Windows 照护端");
    journal.configure(Json.obj("device", "客厅电脑"));
    journal.observe("walk", "小林", "花园散步", 5, "");
    // Metering with group g adds to both the device figures and the shared figures for g;
    // saveUsage(true) writes them at once.
    journal.meter(30, "walk", 5, "g");
    journal.saveUsage(true);
    assertFalse(new String(Files.readAllBytes(new File(near, "journal.dat").toPath()), "UTF-8").contains("花园散步"));
    Journal reopened = new Journal(near, "Windows 照护端");
    assertEquals("花园散步", reopened.list(Role.CAREGIVER, "").getJSONObject(0).getString("note"));
    assertEquals(30, reopened.sharedUsage("g").getJSONObject("motion").getInt("walk"));
    // A different key derives a different AES key, decryption fails, and the constructor throws
    // IOException.
    assertThrows(IOException.class, () -> new Journal(near, "另一把钥匙"));
    String uid = reopened.settings().getString("uid");
    reopened.purge("另一把钥匙");
    Journal purged = new Journal(near, "另一把钥匙");
    assertEquals(0, purged.list(Role.CAREGIVER, "").length());
    assertEquals(0, purged.usage().getInt("seconds"));
    // Purge rewrites settings.json holding only the uid, so the reopened settings equal that
    // single pair.
    assertEquals(Json.obj("uid", uid).toString(), purged.settings().toString());
  }

  @Test void clipsAreKeptOnlyWhileAudioHoursAllow() throws IOException {
    Journal journal = new Journal(near, "k");
    // audioHours defaults to 0, so no clip is written even though samples are given.
    String unkept = journal.create("mic", "cry", Json.obj(), new short[1600], 1, "").getString("id");
    assertNull(journal.audio(unkept));
    journal.configure(Json.obj("audioHours", 24));
    String kept = journal.create("mic", "cry", Json.obj(), new short[1600], 2, "").getString("id");
    // 1600 16-bit samples take 3200 bytes, after the 44-byte WAV header.
    assertEquals(44 + 3200, journal.audio(kept).length());
    assertTrue(journal.list(Role.RECIPIENT, "").getJSONObject(0).getBoolean("clip"));
    // An id no record holds gives null before any file is consulted.
    assertNull(journal.audio("../settings"));
    // With 24 hours the cutoff lies a day back, so the fresh clip stays; with 0 the cutoff is now,
    // and a file modified at or before now is deleted.
    journal.prune();
    assertTrue(journal.audio(kept) != null);
    journal.configure(Json.obj("audioHours", 0));
    journal.prune();
    assertNull(journal.audio(kept));
    // Pruning removes clip files only; both records remain.
    assertEquals(2, journal.list(Role.RECIPIENT, "").length());
  }
}
