/*
 * Serves a one-page HTTP upload form on an ephemeral port and installs a single game file sent by
 * POST, using the installer for the chosen mode. A daemon thread accepts connections one at a
 * time. handle parses the request line and headers and requires the path to equal the random
 * token. It then answers GET with the localized page and POST with an install. The body is wrapped
 * so reads stop at Content-Length, and listener.imported runs only after the success reply is
 * written.
 */
package info.syvolix.freedoom;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class UploadServer implements Closeable {
    /**
     * UUID text without dashes gives 32 hex characters; it forms the only accepted path, and
     * requests to any other path receive 404.
     */
    public final String token = UUID.randomUUID().toString().replace("-", "");
    private final ServerSocket server;
    private final File directory;
    private final Listener listener;
    private final int language;
    private final boolean duke;
    private final boolean heroes;
    /**
     * Written by the accept thread and read by close on another thread, hence volatile; close uses
     * it to break a read that is blocked.
     */
    private volatile Socket active;
    private volatile boolean stopped;
    private String t(String key){ return Texts.get(language, key); }
    /**
     * Order matters: the first replacement puts t("select_wad") into the page, and the last one
     * swaps that text for the intro of the current mode, so a DOOM page ends up with select_wad
     * again.
     */
    private String localize(String html){
        return html
            .replace("Выберите DOOM.WAD или DOOM2.WAD из вашей копии игры. Максимум 64 МБ.", t("select_wad"))
            .replace("Передать на ТВ", t("upload")).replace("Передача…", t("uploading"))
            .replace("Нет связи с ТВ. Откройте импорт снова.", t("offline"))
            .replace("</h1>", "</h1><p>SYVOLIX · " + (heroes ? "New World Computing / ZIP" : duke ? "3D Realms / GRP" : "id Software / WAD") + "</p>")
            .replace("DOOM → TV", heroes ? "HEROES II → TV" : duke ? "DUKE NUKEM 3D → TV" : "DOOM → TV")
            .replace("accept='.wad'", heroes ? "accept='.zip'" : duke ? "accept='.grp'" : "accept='.wad'")
            .replace(t("select_wad"), t(heroes ? "heroes_intro" : duke ? "duke_intro" : "select_wad"));
    }

    public UploadServer(File directory, int language, Listener listener) throws IOException { this(directory, language, listener, false); }
    /**
     * true maps to mode 2 (Duke) and false to mode 1 (WAD).
     */
    public UploadServer(File directory, int language, Listener listener, boolean duke) throws IOException { this(directory, language, listener, duke ? 2 : 1); }

    /**
     * Mode 2 selects GRP and mode 3 selects Heroes ZIP; any other value leaves both flags false
     * and behaves as the WAD mode.
     */
    public UploadServer(File directory, int language, Listener listener, int mode) throws IOException {
        this.duke = mode == 2; this.heroes = mode == 3;
        this.directory = directory; this.language = language; this.listener = listener;
        // Port 0 lets the system pick a free port, which port() reports afterwards.
        server = new ServerSocket(0);
        Thread thread = new Thread(() -> {
            while (!stopped) {
                try (Socket socket = server.accept()) {
                    active = socket;
                    // A client silent for 15 seconds makes a read throw SocketTimeoutException, an
                    // IOException, so the loop drops it and accepts the next one.
                    socket.setSoTimeout(15000);
                    handle(socket);
                } catch (IOException ignored) {
                    // A failed connection must not stop the server from accepting the next one.
                } finally {
                    active = null;
                }
            }
        }, "WAD upload");
        // Daemon, so a server that was never closed does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
    }

    public int port() { return server.getLocalPort(); }

    /**
     * Reads up to '\n', drops every '\r', and throws once 4096 bytes are stored without a newline;
     * at end of stream it returns what it has, so a closed connection yields "".
     */
    private String line(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;) {
            if (b == '\n') return out.toString("US-ASCII");
            if (out.size() >= 4096) throw new IOException("Header too long");
            if (b != '\r') out.write(b);
        }
        return out.toString("US-ASCII");
    }

    /**
     * The socket is closed by the accept loop after handle returns, which matches the Connection:
     * close header.
     */
    private void reply(Socket socket, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type
                + "; charset=utf-8\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\nX-Content-Type-Options: nosniff\r\n"
                + "Cache-Control: no-store\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    private void handle(Socket socket) throws IOException {
        BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
        String[] request = line(in).split(" ");
        // A malformed request line, including an empty one from a dropped connection, closes
        // without any reply.
        if (request.length != 3) return;
        Map<String, String> headers = new HashMap<>();
        // At most 63 header lines are kept: if the 64th line (i = 63) is not the blank terminator,
        // the request is rejected. Lines without a colon are skipped but still count.
        for (int i = 0; i < 64; i++) {
            String header = line(in);
            if (header.isEmpty()) break;
            int colon = header.indexOf(':');
            if (colon > 0) headers.put(header.substring(0, colon).toLowerCase(Locale.ROOT), header.substring(colon + 1).trim());
            if (i == 63) throw new IOException("Headers too large");
        }
        // The token check runs before the method check, so a GET or POST to a wrong path gets 404
        // rather than 400.
        if (!request[1].equals("/" + token)) { reply(socket, 404, "text/plain", "Not found"); return; }
        if (request[0].equals("GET")) {
            reply(socket, 200, "text/html", localize("<!doctype html><meta charset=utf-8>"
                    + "<meta name=viewport content='width=device-width'><title>SYVOLIX WAD</title>"
                    + "<style>body{background:#101922;color:#eee;font:20px system-ui;max-width:640px;"
                    + "margin:10vh auto;padding:24px}button,input{font:inherit;margin:20px 0;padding:12px}"
                    + "button{background:#f4b942;border:0;border-radius:8px}</style>"
                    + "<h1>DOOM → TV</h1><p>Выберите DOOM.WAD или DOOM2.WAD из вашей копии игры. Максимум 64 МБ.</p>"
                    + "<input id=f type=file accept='.wad'><br><button id=b>Передать на ТВ</button>"
                    + "<p id=s></p><script>b.onclick=async()=>{if(!f.files[0])return;"
                    + "s.textContent='Передача…';b.disabled=true;try{let r=await fetch(location.pathname,"
                    + "{method:'POST',headers:{'Content-Type':'application/octet-stream','X-WAD-Upload':'1'},"
                    + "body:f.files[0]});s.textContent=await r.text()}catch(e){s.textContent="
                    + "'Нет связи с ТВ. Откройте импорт снова.'}finally{b.disabled=false}}</script>"));
            return;
        }
        // Requires the custom X-WAD-Upload: 1 header and rejects chunked bodies, since the length
        // cap below depends on Content-Length.
        if (request[0].equals("POST") && "1".equals(headers.get("x-wad-upload"))
                && !headers.containsKey("transfer-encoding")) {
            long length = 0;
            // A missing or non-numeric Content-Length leaves length at 0, which falls into the 413
            // branch.
            try { length = Long.parseLong(headers.get("content-length")); } catch (NumberFormatException ignored) {}
            // Accepts 12 bytes up to WadFiles.MAX_SIZE, or up to 268435456 (256 MiB) in Heroes
            // mode.
            if (length >= 12 && length <= (heroes ? 268435456L : WadFiles.MAX_SIZE)) {
                long limit = length;
                // Caps reads at the declared length and returns -1 once it is used up, so the
                // installer stops at the body's end without waiting for the client to close. A
                // stream that ends early throws EOFException, which leads to the 400 reply.
                InputStream limited = new FilterInputStream(in) {
                    long remaining = limit;
                    @Override public int read(byte[] b, int off, int len) throws IOException {
                        if (remaining == 0) return -1;
                        int n = super.read(b, off, (int) Math.min(len, remaining));
                        if (n < 0) throw new EOFException("Передача прервана");
                        remaining -= n; return n;
                    }
                    @Override public int read() throws IOException {
                        // Goes through the bulk read so the byte limit and the early-end check
                        // also apply to single-byte reads.
                        byte[] one = new byte[1]; return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
                    }
                };
                try {
                    File target;
                    // The Heroes installer's return value is not used; the name reported to the
                    // listener is always "resources".
                    if (heroes) { HeroesFiles.install(limited, directory); target = new File(directory, "resources"); }
                    else target = duke ? DukeFiles.install(limited, directory) : WadFiles.install(limited, directory);
                    reply(socket, 200, "text/plain", t("uploaded"));
                    listener.imported(target.getName());
                } catch (IOException reason) {
                    reply(socket, 400, "text/plain", t(heroes ? "heroes_invalid" : duke ? "duke_invalid" : "invalid"));
                }
            } else reply(socket, 413, "text/plain", t(heroes ? "heroes_invalid" : duke ? "duke_invalid" : "invalid"));
        } else reply(socket, 400, "text/plain", "Bad request");
    }

    @Override
    public void close() {
        stopped = true;
        // Closing the listening socket makes the blocked accept throw, so the loop rechecks
        // stopped and exits.
        try { server.close(); } catch (IOException ignored) {}
        Socket socket = active;
        if (socket != null) try { socket.close(); } catch (IOException ignored) {}
    }

    /**
     * Lists the IPv4 addresses of interfaces that are up and not loopback. Any exception ends the
     * scan quietly, so the list may be partial or empty.
     */
    public static List<String> addresses() {
        List<String> result = new ArrayList<>();
        try {
            for (Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
                 nets.hasMoreElements();) {
                NetworkInterface net = nets.nextElement();
                if (!net.isUp() || net.isLoopback()) continue;
                for (Enumeration<InetAddress> addrs = net.getInetAddresses(); addrs.hasMoreElements();) {
                    InetAddress address = addrs.nextElement();
                    if (address instanceof Inet4Address && !address.isLoopbackAddress())
                        result.add(address.getHostAddress());
                }
            }
        } catch (Exception ignored) {}
        return result;
    }

    public interface Listener { void imported(String fileName); }
}
