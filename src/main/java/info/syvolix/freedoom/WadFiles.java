/*
 * Checks an uploaded DOOM IWAD and installs it under a name chosen from its content. install
 * writes the stream to a temporary file in the game folder. inspect then reads the header and lump
 * directory and checks that the palette, texture and map lumps exist and agree with each other. It
 * also picks doom or doom2, and only after that is the file renamed into place. episodes
 * separately scans a directory for E<n>M1 markers.
 */
package info.syvolix.freedoom;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class WadFiles {
    public static final long MAX_SIZE = 64L * 1024 * 1024;

    /** Returns the highest episode number present in an IWAD-style WAD. */
    public static int episodes(File wad) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(wad, "r")) {
            // The header stores the lump count at byte 4 and the directory offset at byte 8; each
            // entry is 16 bytes with its name at +8, so a file holding E3M1 returns 3, and one
            // with no markers returns 1.
            file.seek(4); int count = little(file), offset = little(file), result = 1;
            for (int i = 0; i < count; i++) {
                file.seek(offset + i * 16L + 8); byte[] name = new byte[8]; file.readFully(name);
                if (name[0] == 'E' && name[1] >= '1' && name[1] <= '4' && name[2] == 'M'
                        && name[3] == '1' && name[4] == 0) result = Math.max(result, name[1] - '0');
            }
            return result;
        }
    }

    private static int little(RandomAccessFile f) throws IOException {
        return Integer.reverseBytes(f.readInt());
    }
    private static int shortLE(RandomAccessFile f) throws IOException {
        return Short.reverseBytes(f.readShort()) & 0xffff;
    }
    private static void require(boolean condition, String message) throws IOException {
        if (!condition) throw new IOException(message);
    }

    /**
     * A TEXTURE lump holds a count, then one offset per texture, each offset relative to the lump
     * start. Each texture needs 22 header bytes, with width and height at +12 and the patch count
     * at +20, followed by 10-byte patch entries whose index at +4 must name an existing PNAMES
     * entry.
     */
    private static void textures(RandomAccessFile file, Lump lump, int patches) throws IOException {
        // TEXTURE2 may be absent, so a null lump is accepted.
        if (lump == null) return;
        require(lump.len >= 4, "Пустой каталог текстур");
        file.seek(lump.pos); int count = little(file);
        require(count > 0 && count <= 10000 && count * 4L + 4 <= lump.len,
                "Повреждён каталог текстур");
        int[] offsets = new int[count];
        for (int i = 0; i < count; i++) offsets[i] = little(file);
        for (int offset : offsets) {
            require(offset >= count * 4L + 4 && offset + 22L <= lump.len,
                    "Повреждена текстура");
            file.seek(lump.pos + offset + 12);
            int width = shortLE(file), height = shortLE(file); file.skipBytes(4);
            int layers = shortLE(file);
            require(width > 0 && width <= 4096 && height > 0 && height <= 4096
                            && offset + 22L + layers * 10L <= lump.len,
                    "Повреждены размеры текстуры");
            for (int i = 0; i < layers; i++) {
                file.skipBytes(4); int index = shortLE(file); file.skipBytes(4);
                require(index < patches, "Недопустимый индекс текстуры");
            }
        }
    }

    /** Validates the WAD directory and core DOOM/DOOM II resources and returns "doom" or "doom2". */
    public static String inspect(File wad) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(wad, "r")) {
            long size = file.length();
            // The first four bytes must equal a fixed signature, read big-endian by readInt.
            if (size < 12 || size > MAX_SIZE || file.readInt() != 0x49574144)
                throw new IOException("Нужен IWAD игры DOOM / DOOM II (до 64 МБ)");
            int count = little(file), offset = little(file);
            // The directory needs 16 bytes per entry and must fit in the file; 100 entries at
            // offset 12 require size ≥ 1612.
            if (count < 1 || count > 100000 || offset < 12 || offset + count * 16L > size)
                throw new IOException("Повреждён каталог WAD");
            Set<String> names = new HashSet<>(); Map<String, Lump> lumps = new HashMap<>();
            List<String> continuous = new ArrayList<>(); List<Lump> continuousLumps = new ArrayList<>();
            file.seek(offset);
            for (int i = 0; i < count; i++) {
                int lumpOffset = little(file), length = little(file); byte[] raw = new byte[8];
                file.readFully(raw);
                if (lumpOffset < 0 || length < 0 || (long) lumpOffset + length > size)
                    throw new IOException("Повреждён ресурс WAD");
                // Names are NUL-padded to 8 bytes, so the name ends at the first zero byte.
                int end = 0; while (end < 8 && raw[end] != 0) end++;
                String name = new String(raw, 0, end, StandardCharsets.US_ASCII).toUpperCase(Locale.ROOT);
                // Only these core lumps must be unique; map lumps repeat per level, and the lumps
                // map keeps the last entry of such a name.
                if ((name.equals("PNAMES") || name.equals("TEXTURE1") || name.equals("TEXTURE2")
                        || name.equals("PLAYPAL") || name.equals("COLORMAP")) && lumps.containsKey(name))
                    throw new IOException("Повторяющийся основной ресурс WAD");
                Lump lump = new Lump(lumpOffset, length);
                names.add(name); lumps.put(name, lump); continuous.add(name); continuousLumps.add(lump);
            }
            String[] required = {"PLAYPAL", "COLORMAP", "PNAMES", "TEXTURE1", "THINGS",
                "LINEDEFS", "SIDEDEFS", "VERTEXES", "SEGS", "SSECTORS", "NODES",
                "SECTORS", "REJECT", "BLOCKMAP"};
            for (String name : required)
                if (!names.contains(name)) throw new IOException("Не найден ресурс DOOM: " + name);
            // Needs 14 palettes of 768 bytes and 34 colormaps of 256 bytes.
            require(lumps.get("PLAYPAL").len >= 14 * 768 && lumps.get("COLORMAP").len >= 34 * 256,
                    "Пустая палитра / таблица цветов");
            Lump pnames = lumps.get("PNAMES"); require(pnames.len >= 4, "Пустой каталог PNAMES");
            file.seek(pnames.pos); int patches = little(file);
            // PNAMES is a count followed by 8-byte patch names.
            require(patches > 0 && patches <= 10000 && patches * 8L + 4 <= pnames.len,
                    "Повреждён каталог PNAMES");
            textures(file, lumps.get("TEXTURE1"), patches); textures(file, lumps.get("TEXTURE2"), patches);
            String[] maps = {"THINGS", "LINEDEFS", "SIDEDEFS", "VERTEXES", "SEGS", "SSECTORS",
                "NODES", "SECTORS", "REJECT", "BLOCKMAP"};
            // The record size of each lump listed in maps; every lump's length must be a multiple
            // of its record size.
            int[] unit = {10, 14, 30, 4, 12, 4, 28, 26, 1, 2};
            for (int i = 0; i < continuous.size(); i++) {
                // A level marker (E1M1–E4M9 or MAP00–MAP99) must be followed by exactly these ten
                // lumps in this order.
                if (!continuous.get(i).matches("E[1-4]M[1-9]|MAP[0-9][0-9]")) continue;
                require(i + 10 < continuous.size(), "Оборван уровень");
                for (int j = 0; j < 10; j++) {
                    Lump lump = continuousLumps.get(i + 1 + j);
                    require(continuous.get(i + 1 + j).equals(maps[j])
                            && lump.len % unit[j] == 0,
                            "Повреждена структура уровня");
                    // NODES (j = 6) and REJECT (j = 8) may be empty; the other eight lumps need at
                    // least one record.
                    if (j != 6 && j != 8) require(lump.len >= unit[j], "Пустая геометрия уровня");
                }
                Lump lines = continuousLumps.get(i + 2), sides = continuousLumps.get(i + 3);
                Lump vertices = continuousLumps.get(i + 4), sectors = continuousLumps.get(i + 8);
                file.seek(lines.pos);
                // Each 14-byte linedef has its start and end vertex first, six skipped bytes, then
                // its front and back side indices; 0xffff means no side. With a 12-byte VERTEXES
                // lump, only vertices 0–2 are valid.
                for (int j = 0; j < lines.len / 14; j++) {
                    int startVertex = shortLE(file), endVertex = shortLE(file); file.skipBytes(6);
                    int front = shortLE(file), back = shortLE(file);
                    require(startVertex < vertices.len / 4 && endVertex < vertices.len / 4
                                    && (front == 0xffff || front < sides.len / 30)
                                    && (back == 0xffff || back < sides.len / 30),
                            "Повреждены связи линий");
                }
                for (int j = 0; j < sides.len / 30; j++) {
                    // The sector index sits in the last two bytes of each 30-byte sidedef.
                    file.seek(sides.pos + j * 30L + 28);
                    require(shortLE(file) < sectors.len / 26,
                            "Повреждены связи секторов");
                }
            }
            // MAP01 is checked first, so a file holding both MAP01 and E1M1 installs as doom2.
            if (names.contains("MAP01")) return "doom2";
            if (names.contains("E1M1")) return "doom";
            throw new IOException("Это не основная кампания DOOM / DOOM II");
        }
    }

    /** Installs an uploaded WAD under its base name only after it passes inspection. */
    public static synchronized File install(InputStream in, File directory) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("Не удалось создать папку игр");
        // Created in the target folder so the final rename stays within that folder.
        File temporary = File.createTempFile("import-", ".tmp", directory);
        try {
            long total = 0; byte[] buffer = new byte[32768];
            try (FileOutputStream out = new FileOutputStream(temporary)) {
                for (int n; (n = in.read(buffer)) != -1;) {
                    // Counts bytes as they arrive, so an oversized stream fails without being
                    // written in full.
                    total += n; if (total > MAX_SIZE) throw new IOException("WAD больше 64 МБ");
                    out.write(buffer, 0, n);
                }
                // Flushes the data to the device before it is inspected and renamed.
                out.getFD().sync();
            }
            String name = inspect(temporary);
            File target = new File(directory, name + ".wad");
            // If the rename fails, the upload is dropped and an error is raised.
            if (!temporary.renameTo(target))
                throw new IOException("Не удалось заменить WAD; прежняя игра сохранена");
            return target;
        } finally { temporary.delete(); }
    }

    private static final class Lump {
        final int pos, len;
        Lump(int position, int length) { pos = position; len = length; }
    }
}
