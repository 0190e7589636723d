// Stand-in for libbox's Libbox (the sing-box engine, a Go library built with gomobile, which
// cannot be had here): checks a config and creates the engine's service.
package io.nekohasekai.libbox;

import org.json.JSONObject;

public final class Libbox {
  private Libbox() {}

  /** Throws, with the parser's message, on what is not a JSON config object. */
  public static void checkConfig(String configContent) throws Exception {
    new JSONObject(configContent);
  }

  public static void setup(String basePath, String workingPath, String tempPath, boolean isTVOS) throws Exception {
    BoxService.workingPath = workingPath;
  }

  public static BoxService newService(String configContent, PlatformInterface platformInterface) throws Exception {
    return new BoxService(new JSONObject(configContent), platformInterface);
  }
}
