// Stand-in for libbox's WIFIState (sing-box engine): the Wi-Fi network the platform is on.
package io.nekohasekai.libbox;

public final class WIFIState {
  private final String ssid;
  private final String bssid;

  public WIFIState(String ssid, String bssid) {
    this.ssid = ssid;
    this.bssid = bssid;
  }
}
