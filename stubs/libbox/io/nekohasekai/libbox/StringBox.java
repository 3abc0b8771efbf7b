// Stand-in for the libbox VPN core (not the real library): only the members this app calls.
package io.nekohasekai.libbox;

public class StringBox {
    private final String value;

    StringBox(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
