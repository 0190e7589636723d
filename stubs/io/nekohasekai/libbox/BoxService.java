// Stand-in for libbox's BoxService (the sing-box engine): start() opens the TUN that the config's
// "tun" inbound describes through the platform, and every step is reported through writeLog.
// No traffic is routed.
package io.nekohasekai.libbox;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BoxService {
  static String workingPath;
  private final JSONObject config;
  private final PlatformInterface platform;

  BoxService(JSONObject config, PlatformInterface platform) {
    this.config = config;
    this.platform = platform;
  }

  public void start() throws Exception {
    platform.writeLog("sing-box starting in " + workingPath);
    if (platform.usePlatformInterfaceGetter()) {
      NetworkInterfaceIterator interfaces = platform.getInterfaces();
      while (interfaces.hasNext()) {
        NetworkInterface iface = interfaces.next();
        platform.writeLog("interface " + iface.getName() + " index=" + iface.getIndex() + " mtu=" + iface.getMtu());
      }
    }
    JSONArray inbounds = config.optJSONArray("inbounds");
    // sing-box starts every inbound; this stub opens tun ones and ignores others.
    for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
      JSONObject inbound = inbounds.getJSONObject(i);
      if ("tun".equals(inbound.optString("type"))) {
        int fd = platform.openTun(new TunOptions(inbound, config.has("dns")));
        platform.writeLog("inbound/tun[" + inbound.optString("tag", "tun-in") + "]: started at fd " + fd);
      }
    }
    platform.writeLog("sing-box started");
  }

  /**
   * Only logs, whereas sing-box's close stops the running inbounds and outbounds.
   */
  public void close() throws Exception {
    platform.writeLog("sing-box closed");
  }

  public void wake() throws Exception {
    platform.writeLog("sing-box woken");
  }

  public void resetNetwork() throws Exception {
    platform.writeLog("sing-box network reset");
  }
}
