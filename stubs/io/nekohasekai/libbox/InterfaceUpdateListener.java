// Stand-in for libbox's InterfaceUpdateListener (sing-box engine): handed to a platform's
// default-interface monitor.
package io.nekohasekai.libbox;

public interface InterfaceUpdateListener {}
