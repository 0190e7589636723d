// Stand-in for the device's VPN interface: a Robolectric shadow of VpnService.Builder (Robolectric
// has none). It keeps what the app sets, as the real builder checks it, and establish() hands out
// an open descriptor of a file that plays the TUN device.
package device;

import android.app.ActivityThread;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
  /** The interface last established, for whoever looks at the device. */
  public static volatile ShadowVpnServiceBuilder lastEstablished;

  @RealObject private VpnService.Builder realBuilder;

  public int mtu;
  public String session;
  public final List<String> addresses = new ArrayList<>();
  public final List<String> routes = new ArrayList<>();
  public final List<String> dnsServers = new ArrayList<>();
  public final List<String> disallowedApplications = new ArrayList<>();
  public ParcelFileDescriptor descriptor;

  /**
   * Android's builder also rejects loopback addresses, and the wildcard address in addAddress and
   * addDnsServer; this check lets both through.
   */
  private static String checked(String address, int prefixLength) {
    try {
      if (!address.matches("[0-9a-fA-F:.]+")) throw new IOException(address);
      int bits = InetAddress.getByName(address).getAddress().length * 8;
      if (prefixLength < 0 || prefixLength > bits) throw new IOException("prefix " + prefixLength);
    } catch (IOException e) {
      throw new IllegalArgumentException("Bad address: " + e.getMessage());
    }
    return address;
  }

  @Implementation
  protected VpnService.Builder setMtu(int mtu) {
    if (mtu <= 0) throw new IllegalArgumentException("Bad mtu");
    this.mtu = mtu;
    return realBuilder;
  }

  @Implementation
  protected VpnService.Builder addAddress(String address, int prefixLength) {
    addresses.add(checked(address, prefixLength) + "/" + prefixLength);
    return realBuilder;
  }

  @Implementation
  protected VpnService.Builder addRoute(String address, int prefixLength) {
    routes.add(checked(address, prefixLength) + "/" + prefixLength);
    return realBuilder;
  }

  @Implementation
  protected VpnService.Builder addDnsServer(String address) {
    dnsServers.add(checked(address, 0));
    return realBuilder;
  }

  @Implementation
  protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
    ActivityThread.currentApplication().getPackageManager().getApplicationInfo(packageName, 0);
    disallowedApplications.add(packageName);
    return realBuilder;
  }

  @Implementation
  protected VpnService.Builder setSession(String session) {
    this.session = session;
    return realBuilder;
  }

  /**
   * Android's establish() gives null when the app is not prepared for VPN or was revoked; this one
   * never does.
   */
  @Implementation
  protected ParcelFileDescriptor establish() throws IOException {
    File device = File.createTempFile("tun", null);
    device.deleteOnExit();
    descriptor = ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE);
    lastEstablished = this;
    return descriptor;
  }
}
