/*
 * Core's command entry as Desktop joins it: one test per caregiver operation.
 */
package care;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test gets a fresh Core on an empty temporary folder, so the notice flag starts false and no
 * records exist; every command goes through Core.action and comes back as JSON with ok, plus error
 * text when refused.
 */
class CoreTest {
  @TempDir File dir;
  Core core;

  /**
   * The Core is given the temporary folder, the device label and a Desktop built over the assets
   * folder and the same folder; it is closed after every test.
   */
  @BeforeEach void open() throws IOException { core = new Core(dir, "Windows 照护端", new Desktop(new File("assets"), dir, true)); }
  @AfterEach void close() { core.close(); }

  /**
   * Builds the command from alternating keys and values with Json.obj, so passing a null value
   * leaves that key out of the command.
   */
  JSONObject act(Object... keysAndValues) { return core.action(Json.obj(keysAndValues)); }
  static void ok(JSONObject reply) { assertTrue(reply.optBoolean("ok"), reply.toString()); }
  /**
   * Compares the exact error text, so changing the wording of a refusal breaks these tests.
   */
  static void refused(String message, JSONObject reply) { assertFalse(reply.optBoolean("ok")); assertEquals(message, reply.optString("error")); }
  JSONArray events() { return core.state().getJSONArray("events"); }
  /**
   * The notice is accepted first because every other operation is refused until it is; with a
   * single record held, index 0 is that record.
   */
  JSONObject observed() { ok(act("op", "notice")); ok(act("op", "observe", "kind", "drank", "handler", "小林", "note", "一杯温水")); return events().getJSONObject(0); }

  /**
   * Both observe and settings are refused before the notice, and the notice flag in state flips
   * from false to true once the notice op is accepted.
   */
  @Test void noticeGatesEveryOtherOperation() {
    refused("请先阅读使用与隐私说明", act("op", "observe", "kind", "drank", "handler", "小林"));
    refused("请先阅读使用与隐私说明", act("op", "settings", "device", "客厅电脑"));
    assertFalse(core.state().getJSONObject("settings").getBoolean("notice"));
    ok(act("op", "notice"));
    assertTrue(core.state().getJSONObject("settings").getBoolean("notice"));
    ok(act("op", "observe", "kind", "drank", "handler", "小林"));
  }

  @Test void settingsNeedADeviceName() {
    ok(act("op", "notice"));
    // A device name of only spaces counts as empty; the accepted name at the next line is stored
    // trimmed.
    refused("请输入设备名称", act("op", "settings", "device", "   ", "handler", "小林"));
    ok(act("op", "settings", "device", " 客厅电脑 ", "handler", "小林", "sound", false));
    JSONObject settings = core.state().getJSONObject("settings");
    assertEquals("客厅电脑", settings.getString("device"));
    assertEquals("小林", settings.getString("handler"));
    assertFalse(settings.getBoolean("sound"));
  }

  @Test void observeNeedsAHandlerAndAKnownKind() {
    ok(act("op", "notice"));
    refused("请选择观察事项并填写记录人", act("op", "observe", "kind", "drank", "handler", " "));
    // Observe refuses the kind drink, while the review test accepts drink, so the set of allowed
    // kinds differs between these two operations.
    refused("请选择观察事项并填写记录人", act("op", "observe", "kind", "drink", "handler", "小林"));
    assertEquals(0, events().length());
    JSONObject event = observed();
    assertEquals("drank", event.getString("kind"));
    assertEquals("observe", event.getString("source"));
    assertEquals("小林", event.getString("handler"));
    assertEquals("一杯温水", event.getString("note"));
  }

  @Test void reviewNeedsTheShownStamp() {
    JSONObject event = observed();
    long stamp = event.getLong("stamp");
    refused("记录类别无效", act("op", "review", "id", event.getString("id"), "kind", "nap", "status", "seen", "expected", stamp));
    // Uses a valid kind but an expected stamp one below the shown one, so the refusal comes from
    // the stamp comparison in Journal.update.
    refused("记录已被更新，请查看最新内容后再提交", act("op", "review", "id", event.getString("id"), "kind", "drank",
        "status", "seen", "source", "observe", "handler", "小林", "expected", stamp - 1));
    // Json.id gives a well-formed id that no record holds, so the missing-record refusal is
    // reached.
    refused("记录不存在或已删除", act("op", "review", "id", Json.id(), "kind", "drank", "status", "seen", "expected", stamp));
    ok(act("op", "review", "id", event.getString("id"), "kind", "drink", "status", "seen", "source", "observe",
        "handler", "小王", "note", "已送水", "expected", stamp));
    JSONObject reviewed = events().getJSONObject(0);
    assertEquals("seen", reviewed.getString("status"));
    assertEquals("drink", reviewed.getString("kind"));
    assertEquals("小王", reviewed.getString("handler"));
    // Journal stamps rise as the larger of the current time and the last stamp plus one, so the
    // review's stamp always exceeds the shown one.
    assertTrue(reviewed.getLong("stamp") > stamp);
  }

  @Test void deleteRemovesOneRecord() {
    JSONObject event = observed();
    ok(act("op", "observe", "kind", "walk", "handler", "小林"));
    ok(act("op", "delete", "id", event.getString("id")));
    assertEquals(1, events().length());
    assertEquals("walk", events().getJSONObject(0).getString("kind"));
  }

  @Test void clearRemovesEveryRecord() {
    observed();
    ok(act("op", "observe", "kind", "walk", "handler", "小林"));
    ok(act("op", "clear"));
    assertEquals(0, events().length());
  }

  /**
   * After reset the device name reads as empty and the notice flag is false again, but the uid is
   * unchanged, matching Journal.purge keeping only uid.
   */
  @Test void resetWipesRecordsAndSettingsButKeepsTheUid() {
    observed();
    ok(act("op", "settings", "device", "客厅电脑", "handler", "小林"));
    String uid = core.state().getJSONObject("settings").getString("uid");
    ok(act("op", "reset"));
    JSONObject state = core.state(), settings = state.getJSONObject("settings");
    assertEquals(0, state.getJSONArray("events").length());
    assertEquals("", settings.getString("device"));
    assertFalse(settings.getBoolean("notice"));
    assertEquals(uid, settings.getString("uid"));
  }

  @Test void recipientOperationsAreRefusedHere() {
    ok(act("op", "notice"));
    // Each recipient op carries kind sos, so the refusal cannot come from a missing kind.
    for (String op : new String[] {"signal", "start", "pair"}) refused("此操作不属于照护端", act("op", op, "kind", "sos"));
    assertEquals(0, events().length());
  }
}
