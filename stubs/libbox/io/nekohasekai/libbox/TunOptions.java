// Stand-in for the libbox VPN core (not the real library): only the members this app calls.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/** Built from the tun inbound: its mtu, its address list split by family, and its DNS server. */
public class TunOptions {
    private final int mtu;
    private final List<RoutePrefix> inet4 = new ArrayList<>();
    private final List<RoutePrefix> inet6 = new ArrayList<>();
    private final String dnsServer;

    TunOptions(JSONObject inbound) throws org.json.JSONException {
        mtu = inbound.optInt("mtu", 9000);
        JSONArray addresses = inbound.optJSONArray("address");
        for (int i = 0; addresses != null && i < addresses.length(); i++) {
            String[] parts = addresses.getString(i).split("/");
            RoutePrefix prefix = new RoutePrefix(parts[0], Integer.parseInt(parts[1]));
            (parts[0].contains(":") ? inet6 : inet4).add(prefix);
        }
        if (inet4.isEmpty()) throw new IllegalArgumentException("tun inbound has no IPv4 address");
        // The core answers DNS on the address after the tunnel's own.
        String[] octets = inet4.get(0).address().split("\\.");
        octets[3] = String.valueOf(Integer.parseInt(octets[3]) + 1);
        dnsServer = String.join(".", octets);
    }

    public int getMtu() {
        return mtu;
    }

    public RoutePrefixIterator getInet4Address() {
        return new RoutePrefixIterator(inet4);
    }

    public RoutePrefixIterator getInet6Address() {
        return new RoutePrefixIterator(inet6);
    }

    public StringBox getDnsServerAddress() {
        return new StringBox(dnsServer);
    }
}
