/*
 * Fixes this build to the caregiver role, where opening analysis models always throws.
 */
package care;

import java.io.File;
import java.io.InputStream;

public final class Edition {
  private Edition() {}

  public static final Role ROLE = Role.CAREGIVER;

  public static Analyzer openModels(String directory, File yamnet, InputStream labels) throws Exception {
    throw new UnsupportedOperationException("照护端通过配对接收请求");
  }
}
