/*
 * Plain JUnit checks of Heroes II data handling in HeroesFiles. install unpacks a ZIP stream into
 * a folder, and inspectAgg validates a HEROES2.AGG. Each test builds its input with Data, and
 * every rejection must throw IOException without touching resources already installed.
 */
package info.syvolix.freedoom;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HeroesFilesTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Feeds the ZIP bytes to HeroesFiles.install as a stream, as an upload or picker would.
   */
  private static void install(byte[] zip, File dir) throws IOException {
    HeroesFiles.install(new ByteArrayInputStream(zip), dir);
  }

  /**
   * The game folder sits under a prefix inside Data.heroes(). It lands as resources, with
   * lower-case data/heroes2.agg and maps/test.mp2, and resources is the only entry left in dir.
   */
  @Test public void installFindsTheGameFolderUnderAPrefix() throws IOException {
    File dir = folder.newFolder();
    install(Data.heroes(), dir);
    assertArrayEquals(Data.agg(), Files.readAllBytes(new File(dir, "resources/data/heroes2.agg").toPath()));
    assertTrue(new File(dir, "resources/maps/test.mp2").isFile());
    assertArrayEquals(new String[]{"resources"}, dir.list());
  }

  @Test public void rejectedArchivesKeepTheOldResources() throws IOException {
    File dir = folder.newFolder();
    install(Data.heroes(), dir);
    byte[] agg = Data.agg();
    // The four bad archives are a path escaping with ../, the AGG present twice in different case,
    // no MAPS entry, and a 40-byte zero AGG with a map.
    byte[][] bad = {
        Data.zip("../DATA/HEROES2.AGG", agg, "MAPS/A.MP2", new byte[1]),
        Data.zip("DATA/HEROES2.AGG", agg, "data/heroes2.agg", agg, "MAPS/A.MP2", new byte[1]),
        Data.zip("DATA/HEROES2.AGG", agg),
        Data.zip("DATA/HEROES2.AGG", new byte[40], "MAPS/A.MP2", new byte[1])};
    for (byte[] zip : bad) assertThrows(IOException.class, () -> install(zip, dir));
    assertArrayEquals(new String[]{"resources"}, dir.list());
    assertTrue(new File(dir, "resources/maps/test.mp2").isFile());
  }

  private void aggRejected(byte[] agg) throws IOException {
    File file = Data.write(folder.newFile(), agg);
    assertThrows(IOException.class, () -> HeroesFiles.inspectAgg(file));
  }

  /**
   * Byte 10 lies in the first directory record and pushes it out of bounds. Flipping a bit of byte
   * 2 spoils the stored checksum. An AGG built from only these three names lacks a required asset.
   */
  @Test public void inspectAggChecksEntriesNamesAndRequiredAssets() throws IOException {
    HeroesFiles.inspectAgg(Data.write(folder.newFile(), Data.agg()));
    byte[] outside = Data.agg();
    outside[2 + 8] = 100;
    aggRejected(outside);
    byte[] checksum = Data.agg();
    checksum[2] ^= 1;
    aggRejected(checksum);
    aggRejected(Data.agg("KB.PAL", "FONT.ICN", "OTHER.TIL"));
  }
}
