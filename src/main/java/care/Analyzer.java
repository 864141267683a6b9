/*
 * Defines a closeable analyzer that turns 16-bit PCM samples into a JSON result.
 */
package care;

import org.json.JSONObject;

public interface Analyzer extends AutoCloseable {
  JSONObject analyze(short[] pcm) throws Exception;

  default JSONObject analyze(short[] pcm, boolean completeUtterance) throws Exception {
    return analyze(pcm);
  }

  @Override
  void close();
}
