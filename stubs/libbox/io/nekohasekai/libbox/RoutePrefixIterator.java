// Stand-in for the libbox VPN core (not the real library): only the members this app calls.
package io.nekohasekai.libbox;

import java.util.Iterator;
import java.util.List;

public class RoutePrefixIterator {
    private final Iterator<RoutePrefix> items;

    RoutePrefixIterator(List<RoutePrefix> values) {
        items = values.iterator();
    }

    public boolean hasNext() {
        return items.hasNext();
    }

    public RoutePrefix next() {
        return items.next();
    }
}
