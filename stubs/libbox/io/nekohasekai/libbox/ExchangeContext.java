// Stand-in for the libbox VPN core (not the real library): only the members this app calls.
package io.nekohasekai.libbox;

/** Receives a local DNS answer: the addresses, one per line. */
public class ExchangeContext {
    private String result;

    public void success(String addresses) {
        result = addresses;
    }

    public String result() {
        return result;
    }
}
