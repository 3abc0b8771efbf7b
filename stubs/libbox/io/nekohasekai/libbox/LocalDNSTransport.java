// Stand-in for the libbox VPN core (not the real library): only the members this app calls.
package io.nekohasekai.libbox;

public interface LocalDNSTransport {
    boolean raw();
    void exchange(ExchangeContext context, byte[] message) throws Exception;
    void lookup(ExchangeContext context, String network, String domain) throws Exception;
}
