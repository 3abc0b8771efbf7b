// Stand-in for the libbox VPN core (not the real library): only the members this app calls.
package io.nekohasekai.libbox;

/**
 * Name, addresses and DNS servers can be set but not read here, though the gomobile binding gives
 * each field a getter.
 */
public class NetworkInterface {
    private String name;
    private int index;
    private int mtu;
    private StringIterator addresses;
    private StringIterator dnsServer;
    private int type;
    private int flags;
    private boolean metered;

    public void setName(String value) { name = value; }
    public int getIndex() { return index; }
    public void setIndex(int value) { index = value; }
    public int getMtu() { return mtu; }
    public void setMtu(int value) { mtu = value; }
    public void setAddresses(StringIterator value) { addresses = value; }
    public void setDNSServer(StringIterator value) { dnsServer = value; }
    public int getType() { return type; }
    public void setType(int value) { type = value; }
    public int getFlags() { return flags; }
    public void setFlags(int value) { flags = value; }
    public boolean getMetered() { return metered; }
    public void setMetered(boolean value) { metered = value; }
}
