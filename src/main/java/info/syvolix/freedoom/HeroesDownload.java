/*
 * Downloads a fixed demo archive over HTTPS and installs it with HeroesFiles.install. Redirects
 * are followed by hand for at most five hops, and every hop's scheme and host are checked before
 * connecting. The response body is streamed into a temporary file while a SHA-256 digest is
 * computed, under a byte cap and a time cap. The file is installed only after both its exact
 * length and its digest match. The install runs while holding the HeroesFiles class lock, the same
 * monitor that install's static synchronized modifier takes, so the already-installed check cannot
 * interleave with another install.
 */
package info.syvolix.freedoom;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class HeroesDownload {
    public static final String SOURCE =
            "https://archive.org/download/HeroesofMightandMagicIITheSuccessionWars_1020/h2demo.zip";
    /**
     * Lowercase hex SHA-256 that the downloaded bytes must produce; it is compared with the string
     * built from the digest after streaming.
     */
    private static final String HASH =
            "12048c8b03875c81e69534a3813aaf6340975e77b762dc1b79a4ff5514240e3c";
    /**
     * Exact expected length in bytes, used both as a cap while streaming and as an equality check
     * afterwards.
     */
    private static final long SIZE = 21_848_903L;

    public static void download(File destination) throws IOException {
        destination.mkdirs();
        // The temporary file lives inside destination, so the later renameTo moves it within the
        // same directory tree.
        File temporary = File.createTempFile("heroes-demo-", ".tmp", destination);
        HttpURLConnection connection = null;
        try {
            URL url = new URL(SOURCE);
            // If five hops pass without a 200, the loop ends with connection still null and "Too
            // many redirects" is thrown below.
            for (int redirect = 0; redirect < 5; redirect++) {
                // Only https to the named host or its subdomains is accepted, so a redirect to
                // plain http or to another server aborts before any request is sent.
                if (!"https".equals(url.getProtocol()) ||
                        (!"archive.org".equals(url.getHost()) &&
                                !url.getHost().endsWith(".archive.org"))) {
                    throw new IOException("Unexpected download server");
                }
                HttpURLConnection next = (HttpURLConnection) url.openConnection();
                int code;
                String location;
                try {
                    // Automatic following is disabled so that each Location passes the host check
                    // above.
                    next.setInstanceFollowRedirects(false);
                    next.setConnectTimeout(15000);
                    next.setReadTimeout(20000);
                    code = next.getResponseCode();
                    if (code == HttpURLConnection.HTTP_OK) {
                        connection = next;
                        break;
                    }
                    location = next.getHeaderField("Location");
                    next.disconnect();
                } catch (Throwable exception) {
                    // Let the cleanup below disconnect the failed connection.
                    connection = next;
                    throw exception;
                }
                // Any other 2xx, 4xx or 5xx response, or a 3xx without a Location header, is a
                // failure.
                if (code < 300 || code > 399 || location == null) {
                    throw new IOException("Download unavailable");
                }
                // A relative Location such as "/download/x" is resolved against the current URL
                // and keeps its scheme and host.
                url = new URL(url, location);
            }
            if (connection == null || connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Too many redirects");
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Overall limit of 180 s, checked only after each read returns; a stalled read is
            // bounded by the 20 s read timeout instead.
            long deadline = System.nanoTime() + 180_000_000_000L;
            long total = 0;
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[65536];
                for (int read;
                     (read = input.read(buffer)) != -1; ) {
                    total += read;
                    // The check runs before writing, so no more than SIZE bytes ever reach the
                    // file.
                    if (total > SIZE || System.nanoTime() > deadline) {
                        throw new IOException("Download limit exceeded");
                    }
                    digest.update(buffer, 0, read);
                    output.write(buffer, 0, read);
                }
                output.getFD().sync();
            }
            StringBuilder actual = new StringBuilder();
            for (byte value : digest.digest()) {
                // Masking avoids sign extension, so byte -1 becomes "ff".
                actual.append(String.format(Locale.ROOT, "%02x", value & 255));
            }
            // The length check rejects a truncated body even before the digest is compared.
            if (total != SIZE || !HASH.equals(actual.toString())) {
                throw new IOException("Demo checksum mismatch");
            }
            synchronized (HeroesFiles.class) {
                // An existing heroes2.agg means a completed install, which is never overwritten.
                if (new File(destination, "resources/data/heroes2.agg").exists()) {
                    throw new IOException("Game data already installed");
                }
                File retained = new File(destination, "h2demo-original.zip");
                // After a successful rename, the delete in finally finds no temporary file to
                // remove.
                if (!temporary.renameTo(retained)) {
                    throw new IOException("Cannot retain original distribution");
                }
                try (InputStream retainedInput = new FileInputStream(retained)) {
                    HeroesFiles.install(retainedInput, destination);
                }
            }
        } catch (NoSuchAlgorithmException exception) {
            throw new IOException(exception);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            temporary.delete();
        }
    }
}
