/*
 * Downloads a fixed shareware archive over HTTP into a temporary file in the target directory,
 * then passes it to installArchive. installArchive checks the archive's exact length and SHA-256
 * digest, copies it into the directory under a fixed name, and extracts a nested archive entry to
 * another temporary file. That nested archive's GRP entry is then handed to DukeFiles.install.
 * Extraction runs while holding the DukeFiles class monitor, the same lock DukeFiles.install
 * takes, so the DUKE3D.GRP existence check and the final write cannot interleave with another
 * caller holding that lock. Temporary files are deleted in finally blocks whether or not
 * installation succeeds.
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
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class DukeDownload {
    public static final String SOURCE = "https://dukeworld.duke4.net/2001-current/rtcm/duke3d-shareware/3dduke13SW.zip";
    /**
     * Exact expected byte count of the archive: downloads stop once they pass it, installArchive
     * rejects any other length, and it also caps the unpacked nested entry.
     */
    private static final long ARCHIVE_SIZE = 5924374;
    private static final String SHA256 = "c67efd179022bc6d9bde54f404c707cbcbdc15423c20be72e277bc2bdddf3d0e";

    /**
     * Creates the directory if needed, then streams the response into a temporary file there; the
     * finally block disconnects and deletes that file on every path, including success, since
     * installArchive works from its own copy.
     */
    public static void download(File directory) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cannot create directory");
        File archive = File.createTempFile("shareware-download-", ".tmp", directory);
        HttpURLConnection connection = (HttpURLConnection) new URL(SOURCE).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            // With redirects off, a redirect reply returns a non-200 code and the download fails
            // rather than following it.
            connection.setInstanceFollowRedirects(false);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Download unavailable");
            // The whole transfer must finish within three minutes
            long deadline = System.nanoTime() + 180L * 1000000000L;
            try (InputStream in = connection.getInputStream();
                 FileOutputStream out = new FileOutputStream(archive)) {
                byte[] buffer = new byte[65536];
                long total = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    total += read;
                    // Checked after each read and before writing, so at most ARCHIVE_SIZE bytes
                    // reach disk; the deadline is only tested when a read returns, so a stalled
                    // read is bounded by the 20-second read timeout instead.
                    if (total > ARCHIVE_SIZE || System.nanoTime() > deadline) throw new IOException("Download limit exceeded");
                    out.write(buffer, 0, read);
                }
                // Forces the bytes to the device before the file is reopened for hashing.
                out.getFD().sync();
            }
            installArchive(archive, directory);
        } finally {
            connection.disconnect();
            archive.delete();
        }
    }

    /**
     * The length check runs before any hashing, so a 5924373-byte partial file fails immediately.
     */
    public static void installArchive(File zipFile, File directory) throws IOException {
        if (zipFile.length() != ARCHIVE_SIZE) throw new IOException("Incomplete archive");
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream fileInput = new FileInputStream(zipFile)) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = fileInput.read(buffer)) != -1) digest.update(buffer, 0, read);
            }
            StringBuilder actual = new StringBuilder();
            byte[] result = digest.digest();
            // Builds the lowercase hex digest, two digits per byte; masking with 0xff makes a byte
            // of -1 print as ff instead of a sign-extended value.
            for (byte value : result) actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            if (!SHA256.equals(actual.toString())) throw new IOException("Archive checksum mismatch");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        synchronized (DukeFiles.class) {
            // Refuses to proceed when the game file is already present, so this method does not
            // overwrite an existing install.
            if (new File(directory, "DUKE3D.GRP").exists()) {
                throw new IOException("Game data already installed");
            }
            File localZip = new File(directory, "3dduke13SW.zip");
            // When given the directory's own copy, the copy is skipped, because opening the same
            // file for output would truncate it before reading.
            if (!zipFile.equals(localZip)) {
                try (InputStream input = new FileInputStream(zipFile);
                     FileOutputStream output = new FileOutputStream(localZip)) {
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                    output.getFD().sync();
                }
            }
            try (ZipFile archive = new ZipFile(localZip)) {
                ZipEntry distribution = archive.getEntry("DN3DSW13.SHR");
                if (distribution == null) throw new IOException("Missing distribution data");
                File unpacked = File.createTempFile("duke-unpack-", ".tmp", directory);
                try {
                    // The shareware distribution file is itself a zip archive
                    try (InputStream input = archive.getInputStream(distribution);
                         FileOutputStream output = new FileOutputStream(unpacked)) {
                        byte[] buffer = new byte[65536];
                        int read;
                        long total = 0;
                        while ((read = input.read(buffer)) != -1) {
                            total += read;
                            // The nested entry is capped at the outer archive's size, bounding
                            // disk use if it decompresses to more than expected.
                            if (total > ARCHIVE_SIZE) throw new IOException("Nested archive exceeds limit");
                            output.write(buffer, 0, read);
                        }
                    }
                    try (ZipFile nested = new ZipFile(unpacked)) {
                        ZipEntry grp = nested.getEntry("DUKE3D.GRP");
                        if (grp == null) throw new IOException("Missing shareware GRP");
                        try (InputStream source = nested.getInputStream(grp)) {
                            // DukeFiles.install checks the GRP stream and moves it into place; its
                            // exceptions propagate after the nested archive is closed and the
                            // temporary file deleted.
                            DukeFiles.install(source, directory);
                        }
                    }
                } finally {
                    unpacked.delete();
                }
            }
        }
    }
}
