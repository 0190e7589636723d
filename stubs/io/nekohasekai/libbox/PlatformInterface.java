// Stand-in for libbox (the sing-box engine, built with gomobile): what the engine asks of the
// platform that hosts it.
package io.nekohasekai.libbox;

public interface PlatformInterface {
  boolean usePlatformAutoDetectInterfaceControl();

  void autoDetectInterfaceControl(int fd) throws Exception;

  int openTun(TunOptions options) throws Exception;

  void writeLog(String message);

  boolean usePlatformDefaultInterfaceMonitor();

  void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

  void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

  boolean underNetworkExtension();

  boolean includeAllNetworks();

  void clearDNSCache();

  boolean usePlatformInterfaceGetter();

  NetworkInterfaceIterator getInterfaces() throws Exception;

  int findConnectionOwner(int protocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort) throws Exception;

  String packageNameByUid(int uid) throws Exception;

  int uidByPackageName(String packageName) throws Exception;

  boolean useProcFS();

  WIFIState readWIFIState();
}
