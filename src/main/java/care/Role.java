/*
 * Defines the two device roles, each with an id, a display label, an app name, the network role
 * Peer stores as pairRole, and the set of actions it allows. Only RECIPIENT captures, which makes
 * it the sending side in Peer.
 */
package care;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public enum Role {
  CAREGIVER("caregiver", "照护端", "ZhihuCaregiver", "receive", "receive", "review",
      "observe", "delete", "clear", "export"),
  RECIPIENT("recipient", "被照护端", "ZhihuRecipient", "send", "pair", "start",
      "speak", "pause", "demo", "signal", "forgetClip");

  public final String id;
  public final String label;
  public final String appName;
  public final String networkRole;
  private final Set<String> actions;

  Role(String id, String label, String appName, String networkRole, String... specific) {
    this.id = id; this.label = label; this.appName = appName; this.networkRole = networkRole;
    this.actions = new HashSet<>(Arrays.asList(specific));
    // Actions shared by both roles are added to each role's own list.
    this.actions.addAll(Arrays.asList("settings", "unlink", "notices", "quit", "notice", "reset"));
  }

  public boolean permits(String action) { return actions.contains(action); }
  public boolean captures() { return this == RECIPIENT; }
}
