/*
 * Checks WadFiles on WADs built by Data. It covers which game a file is named for, the header,
 * lump order and table-index checks that reject a file, how episodes are counted, and that a
 * failed install keeps the earlier file.
 */
package info.syvolix.freedoom;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WadFilesTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Writes the bytes to a fresh temporary file and returns the game name that inspect gives for
   * it.
   */
  private String inspect(byte[] wad) throws IOException {
    return WadFiles.inspect(Data.write(folder.newFile(), wad));
  }

  /**
   * Starts from the lumps of a valid E1M1 map, applies one change, and passes only if inspect then
   * throws IOException.
   */
  private void rejected(Consumer<List<Data.Lump>> change) throws IOException {
    List<Data.Lump> lumps = Data.lumps("E1M1");
    change.accept(lumps);
    try {
      inspect(Data.wad(lumps));
      fail("accepted");
    } catch (IOException expected) { }
  }

  @Test public void namesTheGameByItsMaps() throws IOException {
    assertEquals("doom", inspect(Data.wad("E1M1")));
    assertEquals("doom2", inspect(Data.wad("MAP01")));
    assertEquals("doom2", inspect(Data.wad("E1M1", "MAP01")));
  }

  @Test public void rejectsBrokenFiles() throws IOException {
    byte[] pwad = Data.wad("E1M1");
    // Byte 0 turns the header signature into a PWAD one; byte 8 is the low byte of the directory
    // offset.
    pwad[0] = 'P';
    byte[] outside = Data.wad("E1M1");
    outside[8] = (byte) 0xf0;
    for (byte[] wad : new byte[][]{pwad, outside, Data.wad()}) {
      try {
        inspect(wad);
        fail("accepted");
      } catch (IOException expected) { }
    }
  }

  @Test public void rejectsMissingRepeatedAndMisplacedLumps() throws IOException {
    rejected(lumps -> lumps.remove(2));
    rejected(lumps -> lumps.add(lumps.get(0)));
    // Moves lump 7 in front of lump 6, so no lump is missing or repeated and only the order is
    // wrong.
    rejected(lumps -> lumps.add(6, lumps.remove(7)));
  }

  @Test public void rejectsLinesAndSidesPointingPastTheirTables() throws IOException {
    rejected(lumps -> lumps.get(6).data[10] = 1);
    rejected(lumps -> lumps.get(7).data[28] = 1);
  }

  @Test public void countsEpisodesFromExactMapNames() throws IOException {
    // E1, E3 and E4 give 3, so distinct episode numbers are counted rather than the highest one,
    // which would give 4.
    assertEquals(3, WadFiles.episodes(Data.write(folder.newFile(), Data.wad("E1M1", "E3M1", "E4M2"))));
    assertEquals(1, WadFiles.episodes(Data.write(folder.newFile(), Data.wad("MAP01"))));
  }

  @Test public void installKeepsTheOldGameWhenANewFileIsRejected() throws IOException {
    File dir = folder.newFolder();
    assertEquals("doom.wad", WadFiles.install(new ByteArrayInputStream(Data.wad("E1M1")), dir).getName());
    byte[] broken = Data.wad("E1M1");
    broken[0] = 0;
    assertThrows(IOException.class, () -> WadFiles.install(new ByteArrayInputStream(broken), dir));
    // The rejected install leaves no other file behind and does not replace doom.wad.
    assertArrayEquals(new String[]{"doom.wad"}, dir.list());
  }
}
