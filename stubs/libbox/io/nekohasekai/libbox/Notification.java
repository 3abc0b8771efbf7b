// Stand-in for the libbox VPN core (not the real library): only the members this app calls.
package io.nekohasekai.libbox;

public class Notification {
}
