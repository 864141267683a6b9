/*
 * Stand-in for the recipient device, the other edition of this program, which is not built here.
 * It drives the project's own Peer and Journal in Role.RECIPIENT, with a host of its own that has
 * no microphone and keeps the pairing key as it is (no DPAPI). Run on the built class path:
 *   java -cp "target/classes:target/lib/*" stubs/Recipient.java DIR CODE SECONDS [KIND...]
 * It pairs with the caregiver's ZH2 code, sends one button request per kind as Core's signal does,
 * syncs for SECONDS, then prints its records; run with no kinds it shows the reviews that came back.
 */
import care.Analyzer;
import care.Audio;
import care.Core;
import care.Journal;
import care.Json;
import care.Peer;
import care.Role;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class Recipient {
  private static final String NAME = "被照护端替身";

  public static void main(String[] args) throws Exception {
    if (args.length < 3) { System.err.println("用法：Recipient 数据目录 ZH2配对码 秒数 [按钮类别...]"); System.exit(2); }
    Journal db = new Journal(new File(args[0]), "Recipient stand-in");
    Core.Host host = new Core.Host() {
      public Analyzer models() throws IOException { throw new IOException("替身没有声音模型"); }
      public InputStream demo() throws IOException { throw new IOException("替身没有样例"); }
      public void microphone(Audio.Sink sink, Consumer<String> onFailure) throws IOException { throw new IOException("替身没有麦克风"); }
      public void stopMic() { }
      public void reminder(JSONObject event) { }
      public JSONObject device() { return Json.obj("platform", "stand-in", "battery", -1); }
      public byte[] protect(boolean encrypt, byte[] data) { return data; }
    };
    Peer peer = new Peer(db, Role.RECIPIENT, event -> { }, group -> Json.obj("name", db.settings().optString("device"),
        "platform", "stand-in", "battery", -1, "mode", "off", "usage", db.sharedUsage(group)), host);
    try {
      peer.pair(args[1]);
      db.configure(Json.obj("device", NAME));
      for (String kind : Arrays.copyOfRange(args, 3, args.length)) {
        if (!Arrays.asList("sos", "drink", "toilet", "find", "help", "discomfort").contains(kind)) throw new IOException("未识别的按钮：" + kind);
        db.create("button", kind, Json.obj(), null, System.currentTimeMillis(), peer.group());
      }
      peer.wake(true);
      Thread.sleep(Long.parseLong(args[2]) * 1000L);
      JSONObject link = peer.state();
      System.out.println("连接：" + (link.getBoolean("online") ? "在线" : "离线") + "  " + link.getString("problem"));
      JSONArray records = db.list(Role.RECIPIENT, peer.group());
      for (int i = 0; i < records.length(); i++) {
        JSONObject record = records.getJSONObject(i);
        System.out.println(String.join("\t", record.getString("kind"), record.getString("status"),
            record.getString("handler"), record.getString("note")));
      }
    } finally {
      peer.close();
    }
  }
}
