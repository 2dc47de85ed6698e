/*
 * Unpacks a zip stream into a fresh staging directory, validates the result, then swaps it in as
 * destination/resources. Entry paths are lowercased, given forward slashes, and re-rooted at their
 * first data, maps, anim or music folder; only known media extensions are written. Every other
 * entry is read and discarded so that it still counts toward the inflated-size limit. The swap
 * happens only after inspectAgg accepts data/heroes2.agg and at least one map is found. The old
 * resources are renamed aside, staging is renamed into place, and the old copy is then deleted;
 * staging is removed in finally whatever the outcome.
 */
package info.syvolix.freedoom;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class HeroesFiles {
    /**
     * Limit of 1 GiB on total inflated bytes per archive; a single written file may use at most
     * half of it.
     */
    private static final long LIMIT = 1024L * 1024L * 1024L;

    public static synchronized void install(InputStream source, File destination) throws IOException {
        if (!destination.isDirectory() && !destination.mkdirs()) {
            throw new IOException("Cannot create game directory");
        }
        // Random names keep staging and backup folders from colliding with leftovers of an earlier
        // failed run.
        File staging = new File(destination, "import-" + UUID.randomUUID());
        if (!staging.mkdir()) {
            throw new IOException("Cannot create staging directory");
        }
        File current = new File(destination, "resources");
        File previous = new File(destination, "previous-" + UUID.randomUUID());
        try {
            Set<String> names = new HashSet<>();
            long inflated = 0;
            // Suppressing close lets try-with-resources close the ZipInputStream while the
            // caller's stream stays open for the caller to close.
            try (ZipInputStream zip = new ZipInputStream(new FilterInputStream(source) {
                @Override
                public void close() {
                    // The caller owns the source stream.
                }
            })) {
                ZipEntry entry;
                byte[] buffer = new byte[65536];
                int entries = 0;
                while ((entry = zip.getNextEntry()) != null) {
                    if (++entries > 20_000) {
                        throw new IOException("Too many archive entries");
                    }
                    // Lowercasing makes "DATA\Heroes2.AGG" become "data/heroes2.agg", which is the
                    // exact path inspectAgg opens later.
                    String name = entry.getName().replace('\\', '/').toLowerCase(Locale.ROOT);
                    // Absolute paths, drive-letter or colon names, and any ".." segment are
                    // rejected before the entry is used.
                    if (name.startsWith("/") || name.contains(":") || Arrays.asList(name.split("/")).contains("..")) {
                        throw new IOException("Unsafe archive path");
                    }
                    if (entry.isDirectory()) {
                        continue;
                    }
                    String[] parts = name.split("/");
                    int root = -1;
                    // The last part is skipped, so a file merely named "data" is not treated as a
                    // root; for example, "h2demo/data/heroes2.agg" gives root 1.
                    for (int i = 0; i < parts.length - 1; i++) {
                        if (Arrays.asList("data", "maps", "anim", "music").contains(parts[i])) {
                            root = i;
                            break;
                        }
                    }
                    if (root < 0) {
                        inflated += drain(zip);
                        if (inflated > LIMIT) {
                            throw new IOException("Archive exceeds limit");
                        }
                        continue;
                    }
                    StringBuilder builder = new StringBuilder();
                    for (int i = root; i < parts.length; i++) {
                        if (i > root) {
                            builder.append("/");
                        }
                        builder.append(parts[i]);
                    }
                    name = builder.toString();
                    // Re-rooting can merge paths: "a/data/x.agg" and "b/data/x.agg" both become
                    // "data/x.agg" and fail here, even for entries later skipped by extension.
                    if (!names.add(name)) {
                        throw new IOException("Duplicate game data");
                    }
                    if (!name.endsWith(".agg") && !name.endsWith(".mp2") && !name.endsWith(".mx2") &&
                            !name.endsWith(".fh2m") && !name.endsWith(".smk") && !name.endsWith(".ogg") &&
                            !name.endsWith(".mp3") && !name.endsWith(".wav") && !name.endsWith(".flac")) {
                        inflated += drain(zip);
                        if (inflated > LIMIT) {
                            throw new IOException("Archive exceeds limit");
                        }
                        continue;
                    }
                    File file = new File(staging, name);
                    // The canonical path must stay under staging, which also catches symbolic-link
                    // escapes.
                    if (!file.getCanonicalPath().startsWith(staging.getCanonicalPath() + File.separator)) {
                        throw new IOException("Unsafe archive path");
                    }
                    if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) {
                        throw new IOException("Cannot create data folder");
                    }
                    long copied = 0;
                    try (FileOutputStream output = new FileOutputStream(file)) {
                        int read;
                        while ((read = zip.read(buffer)) != -1) {
                            copied += read;
                            inflated += read;
                            // Both limits are checked before writing, so a single file is stopped
                            // after at most LIMIT / 2 bytes.
                            if (copied > LIMIT / 2 || inflated > LIMIT) {
                                throw new IOException("Game data exceeds limit");
                            }
                            output.write(buffer, 0, read);
                        }
                        output.getFD().sync();
                    }
                }
            }
            // A missing heroes2.agg makes the RandomAccessFile constructor throw, which aborts the
            // install.
            inspectAgg(new File(staging, "data/heroes2.agg"));
            // Only files directly inside maps are counted; listFiles returns null when the folder
            // was never created.
            File[] maps = new File(staging, "maps").listFiles((dir, value) ->
                    value.endsWith(".mp2") || value.endsWith(".mx2") || value.endsWith(".fh2m"));
            if (maps == null || maps.length == 0) {
                throw new IOException("No Heroes II maps found");
            }
            // The existing data is kept aside until the new tree is in place.
            if (current.exists() && !current.renameTo(previous)) {
                throw new IOException("Cannot preserve previous data");
            }
            if (!staging.renameTo(current)) {
                // On a failed swap, this tries to restore the old data before reporting the error.
                if (previous.exists()) {
                    previous.renameTo(current);
                }
                throw new IOException("Cannot install game data");
            }
            // The old copy is deleted only after the new tree has been renamed into place.
            remove(previous);
        } finally {
            remove(staging);
        }
    }

    /**
     * Reads an entry to its end and returns its byte count, with a per-entry cap so a single entry
     * cannot exceed LIMIT.
     */
    private static long drain(InputStream input) throws IOException {
        byte[] buffer = new byte[65536];
        long total = 0;
        for (int read; (read = input.read(buffer)) != -1; ) {
            total += read;
            if (total > LIMIT) {
                throw new IOException("Archive exceeds limit");
            }
        }
        return total;
    }

    private static long le32(RandomAccessFile file) throws IOException {
        // readInt is big-endian, so its bytes are reversed and masked to an unsigned value; bytes
        // 01 00 00 00 give 1.
        return Integer.reverseBytes(file.readInt()) & 0xffffffffL;
    }

    /**
     * Expects a 2-byte little-endian count, then count 12-byte records (checksum, offset, size),
     * with the file ending in count 15-byte NUL-padded names.
     */
    public static void inspectAgg(File file) throws IOException {
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            long length = input.length();
            if (length < 32 || length > 512L * 1024L * 1024L) {
                throw new IOException("Invalid AGG size");
            }
            int count = Short.reverseBytes(input.readShort()) & 0xffff;
            long indexSize = count * 15L;
            // Data bytes must lie between the records and the name table; for count 1, length must
            // exceed 29, and the earlier check already requires 32.
            if (count < 1 || length - indexSize <= count * 12L + 2L) {
                throw new IOException("Invalid AGG directory");
            }
            Set<String> names = new HashSet<>();
            for (int i = 0; i < count; i++) {
                input.seek(2L + i * 12L);
                long checksum = le32(input);
                long offset = le32(input);
                long size = le32(input);
                // An entry must start after the record table and end no later than the start of
                // the name table.
                if (offset < 2L + count * 12L || offset > length - indexSize ||
                        size > length - indexSize - offset) {
                    throw new IOException("AGG entry outside file");
                }
                byte[] raw = new byte[15];
                input.seek(length - indexSize + i * 15L);
                input.readFully(raw);
                int nameLength = 0;
                // The name runs to the first NUL or to all 15 bytes.
                while (nameLength < raw.length && raw[nameLength] != 0) {
                    nameLength++;
                }
                String name = new String(raw, 0, nameLength, StandardCharsets.US_ASCII);
                if (name.isEmpty() || !names.add(name)) {
                    throw new IOException("Invalid AGG name");
                }
                int hash = 0;
                // Walks the uppercased name from its last character, keeping a running sum; for
                // "A": sum 65, hash = 0 + 0 + 130 = 130.
                for (int position = name.length() - 1, sum = 0; position >= 0; position--) {
                    char value = Character.toUpperCase(name.charAt(position));
                    sum += value;
                    hash = (hash << 5) + (hash >>> 25) + (sum + value);
                }
                if ((hash & 0xffffffffL) != checksum) {
                    throw new IOException("AGG checksum mismatch");
                }
            }
            // These three names must be present, so a well-formed but unrelated AGG file is still
            // rejected.
            if (!names.contains("KB.PAL") || !names.contains("FONT.ICN") ||
                    !names.contains("GROUND32.TIL")) {
                throw new IOException("Missing Heroes II assets");
            }
        }
    }

    /**
     * Depth-first deletion with results ignored; on a missing path, listFiles returns null and
     * delete simply fails.
     */
    private static void remove(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                remove(child);
            }
        }
        file.delete();
    }
}
