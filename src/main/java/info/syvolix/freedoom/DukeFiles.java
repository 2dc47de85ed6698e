/*
 * Validates and installs GRP game data. install copies a stream into a temporary file with a 64 MB
 * cap, runs inspect, and renames the file to DUKE3D.GRP only if inspection passes. inspect parses
 * the header and directory, requiring unique, separator-free names, sizes summing exactly to the
 * file length, and four required entries, then accepts the file only if its CRC-32 is in a fixed
 * list.
 */
package info.syvolix.freedoom;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.CRC32;

public final class DukeFiles {
    /**
     * 64 MiB; install's stream cap and inspect's size check both use it.
     */
    public static final long MAX_SIZE = 64 * 1024 * 1024;
    private static final long[] KNOWN_CRC = {
        2553993507L, 3150564932L, 4248686577L, 4111771308L, 2552954442L
    };

    public static void inspect(File file) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            // Under 16 bytes there is no room for the signature and entry count.
            if (in.length() < 16 || in.length() > MAX_SIZE) throw new IOException("Invalid GRP size");
            byte[] signature = new byte[12];
            in.readFully(signature);
            if (!"KenSilverman".equals(new String(signature, StandardCharsets.US_ASCII))) {
                throw new IOException("Not a GRP");
            }
            // Header is the 12-byte signature and a little-endian entry count, followed by 16-byte directory entries
            int count = Integer.reverseBytes(in.readInt());
            // Offset where the directory ends; with count 3 this is 12 + 4 + 48 = 64, computed in
            // long so a large count cannot overflow before the range check.
            long expected = 12L + 4L + count * 16L;
            if (count < 1 || count > 10000 || expected > in.length()) {
                throw new IOException("Invalid GRP directory");
            }
            Set<String> names = new HashSet<>();
            for (int i = 0; i < count; i++) {
                byte[] rawName = new byte[12];
                in.readFully(rawName);
                int length = 0;
                while (length < rawName.length && rawName[length] != 0) length++;
                String name = new String(rawName, 0, length, StandardCharsets.US_ASCII)
                    .toUpperCase(Locale.ROOT);
                long size = Integer.toUnsignedLong(Integer.reverseBytes(in.readInt()));
                // Running total of header, directory and entry sizes; it may never pass the file
                // length and must equal it exactly after the loop.
                expected += size;
                if (name.isEmpty()
                    || name.contains("/") || name.contains("\\")
                    || !names.add(name)
                    || expected > in.length()) {
                    throw new IOException("Invalid GRP entry");
                }
            }
            if (expected != in.length() || !names.containsAll(Arrays.asList(
                "E1L1.MAP", "PALETTE.DAT", "TILES000.ART", "GAME.CON"))) {
                throw new IOException("Incomplete Duke data");
            }
        }
        CRC32 crc = new CRC32();
        byte[] buffer = new byte[65536];
        try (InputStream in = new FileInputStream(file)) {
            int read;
            while ((read = in.read(buffer)) != -1) crc.update(buffer, 0, read);
        }
        for (long value : KNOWN_CRC) if (crc.getValue() == value) return;
        throw new IOException("Unsupported or modified Duke GRP");
    }

    public static synchronized File install(InputStream input, File directory) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create Duke directory");
        }
        File temp = File.createTempFile("duke-import-", ".tmp", directory);
        try {
            byte[] buffer = new byte[65536];
            long total = 0;
            int read;
            try (FileOutputStream out = new FileOutputStream(temp)) {
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    if (total > MAX_SIZE) throw new IOException("GRP exceeds 64 MB");
                    out.write(buffer, 0, read);
                }
                out.getFD().sync();
            }
            inspect(temp);
            File target = new File(directory, "DUKE3D.GRP");
            // If the rename fails, the finally block removes the temporary file; after a
            // successful rename, that delete finds nothing under the old name.
            if (!temp.renameTo(target)) throw new IOException("Cannot replace GRP");
            return target;
        } finally {
            temp.delete();
        }
    }
}
