package info.syvolix.freedoom;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Small game files for the tests, one builder per format. */
final class Data {
  private Data() {}

  static ByteBuffer le(int size) { return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN); }

  static File write(File file, byte[] data) throws IOException {
    file.getParentFile().mkdirs();
    return Files.write(file.toPath(), data).toFile();
  }

  static final class Lump {
    final String name;
    final byte[] data;
    Lump(String name, byte[] data) { this.name = name; this.data = data; }
  }

  /**
   * The lumps of a minimal IWAD that passes WadFiles.inspect: palette, colour map, one patch, one
   * texture, then each map marker with its ten lumps (one line, one side, one sector).
   */
  static List<Lump> lumps(String... maps) {
    List<Lump> lumps = new ArrayList<>();
    lumps.add(new Lump("PLAYPAL", new byte[14 * 768]));
    lumps.add(new Lump("COLORMAP", new byte[34 * 256]));
    lumps.add(new Lump("PNAMES", le(12).putInt(1).put("PATCH1".getBytes(StandardCharsets.US_ASCII)).array()));
    ByteBuffer texture = le(40).putInt(1).putInt(8);
    texture.position(8 + 12);
    texture.putShort((short) 64).putShort((short) 64).putInt(0).putShort((short) 1);
    lumps.add(new Lump("TEXTURE1", texture.array()));
    for (String map : maps) {
      lumps.add(new Lump(map, new byte[0]));
      lumps.add(new Lump("THINGS", new byte[10]));
      lumps.add(new Lump("LINEDEFS", le(14).putShort((short) 0).putShort((short) 1).putInt(0)
          .putShort((short) 0).putShort((short) 0).putShort((short) -1).array()));
      lumps.add(new Lump("SIDEDEFS", new byte[30]));
      lumps.add(new Lump("VERTEXES", new byte[8]));
      lumps.add(new Lump("SEGS", new byte[12]));
      lumps.add(new Lump("SSECTORS", new byte[4]));
      lumps.add(new Lump("NODES", new byte[0]));
      lumps.add(new Lump("SECTORS", new byte[26]));
      lumps.add(new Lump("REJECT", new byte[0]));
      lumps.add(new Lump("BLOCKMAP", new byte[2]));
    }
    return lumps;
  }

  static byte[] wad(List<Lump> lumps) {
    int size = 12;
    for (Lump lump : lumps) size += lump.data.length;
    ByteBuffer out = le(size + 16 * lumps.size()).put("IWAD".getBytes(StandardCharsets.US_ASCII))
        .putInt(lumps.size()).putInt(size);
    for (Lump lump : lumps) out.put(lump.data);
    int offset = 12;
    for (Lump lump : lumps) {
      out.putInt(offset).putInt(lump.data.length).put(java.util.Arrays.copyOf(lump.name.getBytes(StandardCharsets.US_ASCII), 8));
      offset += lump.data.length;
    }
    return out.array();
  }

  static byte[] wad(String... maps) { return wad(lumps(maps)); }

  /** A GRP of the given entries; with a crc, its last four bytes are chosen to give that CRC-32. */
  static byte[] grp(Map<String, byte[]> entries, long crc) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ByteBuffer head = le(16 + 16 * entries.size()).put("KenSilverman".getBytes(StandardCharsets.US_ASCII)).putInt(entries.size());
    for (Map.Entry<String, byte[]> entry : entries.entrySet())
      head.put(java.util.Arrays.copyOf(entry.getKey().getBytes(StandardCharsets.US_ASCII), 12)).putInt(entry.getValue().length);
    out.writeBytes(head.array());
    for (byte[] data : entries.values()) out.writeBytes(data);
    byte[] grp = out.toByteArray();
    if (crc >= 0) steer(grp, crc);
    return grp;
  }

  /** A GRP with the four entries that DukeFiles requires and the first CRC-32 it knows. */
  static byte[] grp() { return grp(grpEntries(), 2553993507L); }

  static Map<String, byte[]> grpEntries() {
    Map<String, byte[]> entries = new LinkedHashMap<>();
    for (String name : new String[]{"E1L1.MAP", "PALETTE.DAT", "TILES000.ART", "GAME.CON"})
      entries.put(name, new byte[8]);
    return entries;
  }

  /** Sets the last four bytes so that the CRC-32 of the whole array is the one given. */
  static void steer(byte[] data, long target) {
    int[] table = new int[256];
    int[] byTop = new int[256];
    for (int n = 0; n < 256; n++) {
      int c = n;
      for (int k = 0; k < 8; k++) c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
      table[n] = c;
      byTop[c >>> 24] = n;
    }
    CRC32 crc = new CRC32();
    crc.update(data, 0, data.length - 4);
    int before = ~(int) crc.getValue(), state = ~(int) target;
    for (int k = 0; k < 4; k++) {
      int index = byTop[state >>> 24];
      state = ((state ^ table[index]) << 8) | index;
    }
    int patch = state ^ before;
    for (int k = 0; k < 4; k++) data[data.length - 4 + k] = (byte) (patch >>> (8 * k));
  }

  /** An AGG of the named entries, each name's checksum computed as the engine's index wants it. */
  static byte[] agg(String... names) {
    int count = names.length, data = 4;
    ByteBuffer out = le(2 + 12 * count + data * count + 15 * count).putShort((short) count);
    for (int i = 0; i < count; i++) out.putInt(hash(names[i])).putInt(2 + 12 * count + data * i).putInt(data);
    out.position(2 + 12 * count + data * count);
    for (String name : names) out.put(java.util.Arrays.copyOf(name.getBytes(StandardCharsets.US_ASCII), 15));
    return out.array();
  }

  static byte[] agg() { return agg("KB.PAL", "FONT.ICN", "GROUND32.TIL"); }

  static int hash(String name) {
    int hash = 0, sum = 0;
    for (int i = name.length() - 1; i >= 0; i--) {
      char value = Character.toUpperCase(name.charAt(i));
      sum += value;
      hash = (hash << 5) + (hash >>> 25) + (sum + value);
    }
    return hash;
  }

  /** A ZIP of name, data pairs. */
  static byte[] zip(Object... entries) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(out)) {
      for (int i = 0; i < entries.length; i += 2) {
        zip.putNextEntry(new ZipEntry((String) entries[i]));
        zip.write((byte[]) entries[i + 1]);
        zip.closeEntry();
      }
    }
    return out.toByteArray();
  }

  /** A Heroes II ZIP as a demo holds it: the game folder under a prefix, its AGG and a map. */
  static byte[] heroes() throws IOException {
    return zip("H2DEMO/DATA/HEROES2.AGG", agg(), "H2DEMO/MAPS/TEST.MP2", new byte[16], "H2DEMO/README.TXT", new byte[3]);
  }
}
