// Stand-in for the libbox VPN core (not the real library): only the members this app calls.
// start opens the tun through the platform, serves the mixed inbound as a plain HTTP proxy and
// the clash_api stats endpoint. Proxied traffic leaves directly, as the config's direct outbound:
// the node's own protocol needs the real core.
package io.nekohasekai.libbox;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import org.json.JSONArray;
import org.json.JSONObject;

public class BoxService {
    private final JSONObject config;
    private final PlatformInterface platform;
    private final List<ServerSocket> listeners = new ArrayList<>();
    private final AtomicLong upload = new AtomicLong();
    private final AtomicLong download = new AtomicLong();

    BoxService(JSONObject config, PlatformInterface platform) throws org.json.JSONException {
        this.config = config;
        this.platform = platform;
        JSONArray inbounds = config.getJSONArray("inbounds");
        for (int i = 0; i < inbounds.length(); i++) {
            String type = inbounds.getJSONObject(i).getString("type");
            // Any inbound other than tun or mixed is refused here, though sing-box also accepts
            // types such as socks and http.
            if (!type.equals("tun") && !type.equals("mixed")) throw new IllegalArgumentException("unsupported inbound " + type);
        }
        config.getJSONArray("outbounds");
    }

    public void start() throws Exception {
        JSONArray inbounds = config.getJSONArray("inbounds");
        for (int i = 0; i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.getJSONObject(i);
            if (inbound.getString("type").equals("tun")) {
                platform.openTun(new TunOptions(inbound));
            } else {
                listen(inbound.optString("listen", "127.0.0.1"), inbound.getInt("listen_port"), this::proxy);
            }
        }
        JSONObject api = config.optJSONObject("experimental");
        api = api == null ? null : api.optJSONObject("clash_api");
        if (api != null) {
            String[] controller = api.getString("external_controller").split(":");
            String secret = api.optString("secret");
            listen(controller[0], Integer.parseInt(controller[1]), client -> stats(client, secret));
        }
    }

    public void close() throws Exception {
        synchronized (listeners) {
            for (ServerSocket listener : listeners) listener.close();
            listeners.clear();
        }
    }

    private void listen(String host, int port, Consumer<Socket> handler) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(host));
        synchronized (listeners) {
            listeners.add(server);
        }
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    daemon(() -> {
                        try (Socket owned = client) {
                            handler.accept(owned);
                        } catch (IOException ignored) {
                        }
                    });
                } catch (IOException ignored) {
                }
            }
        });
    }

    private static void daemon(Runnable action) {
        Thread thread = new Thread(action, "libbox-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    /** Reads the request head up to the blank line. */
    private static String head(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int value;
        while ((value = input.read()) >= 0) {
            bytes.write(value);
            String text = bytes.toString(StandardCharsets.ISO_8859_1);
            if (text.endsWith("\r\n\r\n")) return text;
            if (bytes.size() > 65536) break;
        }
        throw new IOException("incomplete request");
    }

    private void proxy(Socket client) {
        try {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            String request = head(in);
            String[] line = request.substring(0, request.indexOf("\r\n")).split(" ");
            // Only the HTTP forms are handled, so a SOCKS greeting fails the request parse and
            // gets a 502. sing-box's mixed inbound also speaks SOCKS.
            if (line[0].equals("CONNECT")) {
                int colon = line[1].lastIndexOf(':');
                try (Socket upstream = new Socket(line[1].substring(0, colon), Integer.parseInt(line[1].substring(colon + 1)))) {
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    relay(client, upstream);
                }
            } else {
                URI target = URI.create(line[1]);
                int port = target.getPort() == -1 ? 80 : target.getPort();
                try (Socket upstream = new Socket(target.getHost(), port)) {
                    String path = target.getRawPath().isEmpty() ? "/" : target.getRawPath();
                    if (target.getRawQuery() != null) path += "?" + target.getRawQuery();
                    String forwarded = line[0] + " " + path + " " + line[2] + request.substring(request.indexOf("\r\n"));
                    byte[] bytes = forwarded.getBytes(StandardCharsets.ISO_8859_1);
                    upstream.getOutputStream().write(bytes);
                    upload.addAndGet(bytes.length);
                    relay(client, upstream);
                }
            }
        } catch (IOException | RuntimeException error) {
            try {
                client.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            } catch (IOException ignored) {
            }
        }
    }

    private void relay(Socket client, Socket upstream) throws IOException {
        daemon(() -> copy(client, upstream, upload));
        copy(upstream, client, download);
    }

    private static void copy(Socket from, Socket to, AtomicLong counter) {
        byte[] buffer = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int read;
            while ((read = in.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
                counter.addAndGet(read);
            }
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }

    private void stats(Socket client, String secret) {
        try {
            String request = head(client.getInputStream());
            boolean authorized = secret.isEmpty() || request.contains("\r\nAuthorization: Bearer " + secret + "\r\n");
            String status;
            String body;
            if (!request.startsWith("GET /connections ")) {
                status = "404 Not Found";
                body = "{}";
            } else if (!authorized) {
                status = "401 Unauthorized";
                body = "{\"message\":\"Unauthorized\"}";
            } else {
                status = "200 OK";
                body = new JSONObject().put("uploadTotal", upload.get()).put("downloadTotal", download.get())
                    .put("connections", new JSONArray()).toString();
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            OutputStream out = client.getOutputStream();
            out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(bytes);
            out.flush();
        } catch (IOException | org.json.JSONException ignored) {
        }
    }
}
