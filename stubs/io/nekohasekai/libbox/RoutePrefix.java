// Stand-in for libbox's RoutePrefix (sing-box engine): an address with its prefix length.
package io.nekohasekai.libbox;

public final class RoutePrefix {
  private final String address;
  private final int prefix;

  RoutePrefix(String cidr) {
    int slash = cidr.indexOf('/');
    address = slash < 0 ? cidr : cidr.substring(0, slash);
    prefix = slash < 0 ? (address.contains(":") ? 128 : 32) : Integer.parseInt(cidr.substring(slash + 1));
  }

  public String address() { return address; }

  public int prefix() { return prefix; }
}
