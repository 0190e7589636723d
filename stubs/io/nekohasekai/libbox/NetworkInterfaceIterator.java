// Stand-in for libbox's NetworkInterfaceIterator (sing-box engine).
package io.nekohasekai.libbox;

public interface NetworkInterfaceIterator {
  boolean hasNext();

  NetworkInterface next();
}
