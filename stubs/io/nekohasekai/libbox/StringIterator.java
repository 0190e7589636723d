// Stand-in for libbox's StringIterator (sing-box engine).
package io.nekohasekai.libbox;

public interface StringIterator {
  boolean hasNext();

  String next();
}
