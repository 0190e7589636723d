// Stand-in for libbox's TunOptions (sing-box engine): the TUN interface that a config's "tun"
// inbound asks for (mtu, address, route_address, exclude_package).
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public final class TunOptions {
  private final JSONObject inbound;
  private final String dnsServerAddress;

  TunOptions(JSONObject inbound, boolean hasDns) {
    this.inbound = inbound;
    // With a "dns" section the engine answers DNS on the TUN's own IPv4 address.
    List<RoutePrefix> inet4 = prefixes("address", false);
    dnsServerAddress = hasDns && !inet4.isEmpty() ? inet4.get(0).address() : "";
  }

  private List<RoutePrefix> prefixes(String key, boolean inet6) {
    List<RoutePrefix> out = new ArrayList<>();
    JSONArray values = inbound.optJSONArray(key);
    for (int i = 0; values != null && i < values.length(); i++) {
      String cidr = values.optString(i);
      if (cidr.contains(":") == inet6) out.add(new RoutePrefix(cidr));
    }
    return out;
  }

  public int getMtu() { return inbound.optInt("mtu", 9000); }

  public RoutePrefixIterator getInet4Address() { return new RoutePrefixIterator(prefixes("address", false)); }

  public RoutePrefixIterator getInet6Address() { return new RoutePrefixIterator(prefixes("address", true)); }

  public RoutePrefixIterator getInet4RouteAddress() { return new RoutePrefixIterator(prefixes("route_address", false)); }

  public RoutePrefixIterator getInet6RouteAddress() { return new RoutePrefixIterator(prefixes("route_address", true)); }

  public String getDnsServerAddress() { return dnsServerAddress; }

  public StringIterator getExcludePackage() {
    List<String> packages = new ArrayList<>();
    JSONArray values = inbound.optJSONArray("exclude_package");
    for (int i = 0; values != null && i < values.length(); i++) packages.add(values.optString(i));
    Iterator<String> iterator = packages.iterator();
    return new StringIterator() {
      @Override public boolean hasNext() { return iterator.hasNext(); }
      @Override public String next() { return iterator.next(); }
    };
  }
}
