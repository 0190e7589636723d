// Stand-in for libbox's NetworkInterface (sing-box engine): one interface the platform reports.
package io.nekohasekai.libbox;

public final class NetworkInterface {
  private int index;
  private int mtu;
  private String name;
  private StringIterator addresses;

  public int getIndex() { return index; }
  public void setIndex(int index) { this.index = index; }
  public int getMtu() { return mtu; }
  public void setMtu(int mtu) { this.mtu = mtu; }
  public String getName() { return name; }
  public void setName(String name) { this.name = name; }
  public StringIterator getAddresses() { return addresses; }
  public void setAddresses(StringIterator addresses) { this.addresses = addresses; }
}
