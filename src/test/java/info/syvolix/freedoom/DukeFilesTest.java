/*
 * Plain JUnit checks of DUKE3D.GRP validation in DukeFiles and DukeDownload. Each case writes a
 * byte array built by Data into a temporary folder and expects IOException for every malformed
 * input. The rejected helper first steers the file to the accepted CRC-32, so each case fails only
 * for the single structural fault it introduces.
 */
package info.syvolix.freedoom;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DukeFilesTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  /** Rejected with a known CRC-32, so that only the broken rule can refuse it. */
  private void rejected(byte[] grp) throws IOException {
    // Arrays of 16 bytes or fewer are passed through unchanged, so the 15-byte case fails on size
    // alone.
    if (grp.length > 16) Data.steer(grp, 2553993507L);
    File file = Data.write(folder.newFile(), grp);
    assertThrows(IOException.class, () -> DukeFiles.inspect(file));
  }

  @Test public void acceptsAKnownGrp() throws IOException {
    DukeFiles.inspect(Data.write(folder.newFile(), Data.grp()));
  }

  /**
   * Each case breaks one header field. Fifteen bytes is shorter than the 16-byte GRP header. Byte
   * 0 spoils the signature. Byte 12 raises the file count to 100. Byte 29 adds 256 to the first
   * directory entry's little-endian size.
   */
  @Test public void rejectsBadSizeSignatureAndDirectory() throws IOException {
    rejected(new byte[15]);
    byte[] signature = Data.grp();
    signature[0] = 'k';
    rejected(signature);
    byte[] count = Data.grp();
    count[12] = 100;
    rejected(count);
    byte[] entry = Data.grp();
    entry[16 + 12 + 1] = 1;
    rejected(entry);
  }

  /**
   * The cases are a duplicated entry, 4 trailing bytes, and a missing PALETTE.DAT, each rebuilt
   * with the steered CRC. The last file is structurally intact, but its CRC of 1234 alone gets it
   * refused.
   */
  @Test public void rejectsDuplicatesTrailingBytesMissingEntriesAndUnknownCrc() throws IOException {
    Map<String, byte[]> duplicate = Data.grpEntries();
    duplicate.put("game.con", new byte[8]);
    rejected(Data.grp(duplicate, 2553993507L));
    rejected(Arrays.copyOf(Data.grp(), Data.grp().length + 4));
    Map<String, byte[]> missing = Data.grpEntries();
    missing.remove("PALETTE.DAT");
    rejected(Data.grp(missing, 2553993507L));
    File unknown = Data.write(folder.newFile(), Data.grp(Data.grpEntries(), 1234L));
    assertThrows(IOException.class, () -> DukeFiles.inspect(unknown));
  }

  /**
   * A failed install into the same folder must leave the earlier DUKE3D.GRP byte-for-byte intact.
   */
  @Test public void installKeepsTheOldGrpWhenANewOneIsRejected() throws IOException {
    File dir = folder.newFolder();
    DukeFiles.install(new ByteArrayInputStream(Data.grp()), dir);
    assertThrows(IOException.class, () -> DukeFiles.install(new ByteArrayInputStream(new byte[64]), dir));
    assertArrayEquals(Data.grp(), java.nio.file.Files.readAllBytes(new File(dir, "DUKE3D.GRP").toPath()));
  }

  /**
   * The downloaded zip wraps an inner DN3DSW13.SHR zip that holds the GRP. Its length is not the
   * one installArchive expects, so it fails with Incomplete archive and no GRP is written.
   */
  @Test public void downloadedArchiveOfTheWrongLengthIsRefused() throws IOException {
    File dir = folder.newFolder();
    IOException refused = assertThrows(IOException.class,
        () -> DukeDownload.installArchive(Data.write(new File(dir, "a.zip"), Data.zip("DN3DSW13.SHR", Data.zip("DUKE3D.GRP", Data.grp()))), dir));
    assertEquals("Incomplete archive", refused.getMessage());
    assertFalse(new File(dir, "DUKE3D.GRP").exists());
  }
}
