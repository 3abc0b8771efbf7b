// Stand-in for the libbox VPN core (not the real library): only the members this app calls.
package io.nekohasekai.libbox;

public interface PlatformInterface {
    void autoDetectInterfaceControl(int fd) throws Exception;
    int openTun(TunOptions options) throws Exception;
    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;
    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;
    NetworkInterfaceIterator getInterfaces() throws Exception;
    boolean useProcFS();
    int findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort) throws Exception;
    String packageNameByUid(int uid) throws Exception;
    int uidByPackageName(String packageName) throws Exception;
    boolean underNetworkExtension();
    boolean includeAllNetworks();
    LocalDNSTransport localDNSTransport();
    void clearDNSCache();
    WIFIState readWIFIState();
    StringIterator systemCertificates();
    void writeLog(String message);
    boolean usePlatformAutoDetectInterfaceControl();
    void sendNotification(Notification notification) throws Exception;
}
