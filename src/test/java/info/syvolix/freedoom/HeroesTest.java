/*
 * Robolectric tests of the Heroes II section and HeroesActivity. They cover ZIP import by picker
 * and by LAN upload, the Play step that copies language files and writes fheroes2.cfg, and the
 * gamepad-driven pointer. Pointer movement is driven by the main looper, so frames() advances time
 * in 16 ms steps. Its position and buttons are read back from the last mouse and key values
 * SDLActivity records.
 */
package info.syvolix.freedoom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HeroesTest {
  private static MainActivity heroes() {
    MainActivity activity = App.start();
    App.click(activity, "Heroes II");
    return activity;
  }

  /**
   * Item 1 is the file picker. The wait checks both the screen and the dialog, because success and
   * refusal are reported in different places.
   */
  private static void importZip(MainActivity activity, byte[] zip, String result) {
    App.click(activity, "＋ Import Heroes II ZIP");
    App.pick(1);
    App.pickFile(activity, zip);
    App.until(() -> App.screen(activity).contains(result) || App.dialogText().contains(result));
  }

  @Test public void demoDownloadEndsInAnErrorDialogWithoutInternet() {
    MainActivity activity = heroes();
    App.click(activity, "Download Heroes II demo");
    App.until(() -> App.dialogText().contains("Could not complete this action."));
    assertTrue(App.screen(activity).contains("Download Heroes II demo"));
  }

  @Test public void importZipFromThePickerKeepsTheOldDataWhenRejected() throws IOException {
    MainActivity activity = heroes();
    // A ZIP with the AGG but no MAPS is refused and creates no resources folder. The positive
    // button dismisses the error before the next import.
    importZip(activity, Data.zip("DATA/HEROES2.AGG", Data.agg()), "Use a ZIP containing DATA/HEROES2.AGG and MAPS.");
    assertFalse(new File(activity.getFilesDir(), "games/heroes2/resources").exists());
    App.press(AlertDialog.BUTTON_POSITIVE);
    importZip(activity, Data.heroes(), "Imported");
    assertTrue(App.screen(activity).contains("Play Heroes II") && !App.screen(activity).contains("Download Heroes II"));
    // A zero-filled AGG imported after a good one is refused, and the earlier test.mp2 remains.
    importZip(activity, Data.zip("DATA/HEROES2.AGG", new byte[40], "MAPS/B.MP2", new byte[1]), "Existing data was preserved.");
    assertTrue(new File(activity.getFilesDir(), "games/heroes2/resources/maps/test.mp2").isFile());
  }

  @Test public void importZipOverTheLan() throws Exception {
    MainActivity activity = heroes();
    App.click(activity, "＋ Import Heroes II ZIP");
    App.pick(0);
    assertTrue(App.dialogText().startsWith("Heroes II ZIP\n"));
    UploadServer server = App.upload(activity);
    String page = UploadServerTest.page(server);
    assertTrue(page.contains("HEROES II → TV") && page.contains("accept='.zip'"));
    String refused = UploadServerTest.post(server.port(), server.token, Data.zip("DATA/HEROES2.AGG", Data.agg()));
    // Over the LAN a refusal is answered with HTTP 400 whose body ends with the preservation
    // message; a valid ZIP gets 200.
    assertTrue(refused.startsWith("HTTP/1.1 400") && refused.endsWith("Existing data was preserved."));
    assertTrue(UploadServerTest.post(server.port(), server.token, Data.heroes()).startsWith("HTTP/1.1 200"));
    App.until(() -> App.screen(activity).contains("Imported: resources"));
    App.press(AlertDialog.BUTTON_POSITIVE);
    assertTrue(App.screen(activity).contains("Play Heroes II"));
  }

  /** Imports the demo ZIP, then presses Play Heroes II in the language chosen. */
  private static Intent play(MainActivity activity, int language) throws IOException {
    importZip(activity, Data.heroes(), "Play Heroes II");
    App.click(activity, "Мова / Язык / Language");
    App.pick(language);
    String label = Texts.get(language, "heroes_play");
    App.click(activity, label);
    // The Play button is checked again only once it is re-enabled; at that point App.started
    // returns the launch Intent.
    App.until(() -> App.button(activity, label).isEnabled());
    return App.started(activity);
  }

  @Test public void playCopiesTheAssetsWritesTheConfigAndStartsTheGame() throws IOException {
    MainActivity activity = heroes();
    File root = new File(activity.getFilesDir(), "games/heroes2");
    // A 3-byte uk.mo is replaced by the 28-byte copy and ru.mo is added, while the unrelated
    // mine.txt keeps its 3 bytes. Language 0 writes lang = uk as the config's last line.
    Data.write(new File(root, "files/lang/uk.mo"), new byte[3]);
    Data.write(new File(root, "files/lang/mine.txt"), new byte[3]);
    Intent intent = play(activity, 0);
    assertEquals(0, intent.getIntExtra("language", -1));
    assertEquals(28, new File(root, "files/lang/uk.mo").length());
    assertEquals(28, new File(root, "files/lang/ru.mo").length());
    assertEquals(3, new File(root, "files/lang/mine.txt").length());
    String config = new String(Files.readAllBytes(new File(root, "fheroes2.cfg").toPath()), StandardCharsets.UTF_8);
    assertTrue(config.startsWith("videomode = 960x540:1920x1080\n") && config.endsWith("lang = uk\n"));
    HeroesActivity game = App.launch(HeroesActivity.class, intent);
    // The game receives the campaign root as its argument.
    assertTrue(App.screen(game).contains("arguments: " + root));
  }

  /**
   * Advances the main looper by count frames of 16 ms each; for example 200 frames is 3.2 s.
   */
  private static void frames(int count) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16L * count));
  }

  /**
   * Holding X at 1 for two frames, then centring, leaves the pointer 36 px right of the window
   * centre. A then releases the primary button at that spot.
   */
  @Test public void stickMovesThePointerAndAClicksThere() throws IOException {
    HeroesActivity game = App.launch(HeroesActivity.class, play(heroes(), 2));
    App.pad(2, 1118);
    float width = game.getWindow().getDecorView().getWidth(), height = game.getWindow().getDecorView().getHeight();
    game.dispatchGenericMotionEvent(App.motion(2, MotionEvent.AXIS_X, 1));
    frames(2);
    game.dispatchGenericMotionEvent(App.motion(2));
    frames(2);
    App.press(game, 2, KeyEvent.KEYCODE_BUTTON_A);
    assertEquals(MotionEvent.BUTTON_PRIMARY, SDLActivity.lastMouseButton);
    assertEquals(MotionEvent.ACTION_UP, SDLActivity.lastMouseAction);
    assertEquals(width / 2 + 36, SDLActivity.lastMouseX, .01);
    assertEquals(height / 2, SDLActivity.lastMouseY, .01);
  }

  /**
   * Registers gamepad 2 before launch so that the activity sees it from the start.
   */
  private static HeroesActivity game() {
    App.pad(2, 1118);
    return App.launch(HeroesActivity.class, new Intent(RuntimeEnvironment.getApplication(), HeroesActivity.class));
  }

  /**
   * Full left and down for 200 frames pins the pointer at x 0 and y height − 1, never past the
   * window edge. With R1 held, pushing right moves x from 0 to 36 on the event itself, without
   * advancing any frames.
   */
  @Test public void pointerStaysInTheWindowAndRbSpeedsItUp() {
    HeroesActivity game = game();
    game.dispatchGenericMotionEvent(App.motion(2, MotionEvent.AXIS_X, -1, MotionEvent.AXIS_Y, 1));
    frames(200);
    assertEquals(0, SDLActivity.lastMouseX, .01);
    assertEquals(game.getWindow().getDecorView().getHeight() - 1, SDLActivity.lastMouseY, .01);
    game.dispatchGenericMotionEvent(App.motion(2));
    frames(1);
    game.dispatchKeyEvent(App.key(2, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R1));
    game.dispatchGenericMotionEvent(App.motion(2, MotionEvent.AXIS_X, 1));
    assertEquals(36, SDLActivity.lastMouseX, .01);
  }

  /**
   * B holds the secondary button down until it is released. X reaches the game as E, and the right
   * stick pushed up acts as D-pad up until centred. In the Start menu, item 1 has a cursor slider:
   * progress 19 stores 200.
   */
  @Test public void bHoldsTheRightButtonUntilReleasedAndKeysReachTheGame() {
    HeroesActivity game = game();
    game.dispatchKeyEvent(App.key(2, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B));
    assertEquals(MotionEvent.BUTTON_SECONDARY, SDLActivity.lastMouseButton);
    assertEquals(MotionEvent.ACTION_DOWN, SDLActivity.lastMouseAction);
    game.dispatchKeyEvent(App.key(2, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_B));
    assertEquals(MotionEvent.ACTION_UP, SDLActivity.lastMouseAction);
    App.press(game, 2, KeyEvent.KEYCODE_BUTTON_X);
    assertEquals(KeyEvent.KEYCODE_E, SDLActivity.lastKeyUp);
    game.dispatchGenericMotionEvent(App.motion(2, MotionEvent.AXIS_RZ, -1));
    assertEquals(KeyEvent.KEYCODE_DPAD_UP, SDLActivity.lastKeyDown);
    game.dispatchGenericMotionEvent(App.motion(2));
    assertEquals(KeyEvent.KEYCODE_DPAD_UP, SDLActivity.lastKeyUp);
    App.press(game, 2, KeyEvent.KEYCODE_BUTTON_START);
    App.pick(1);
    App.slider(1).setProgress(19);
    App.press(AlertDialog.BUTTON_POSITIVE);
    assertEquals(200, game.getSharedPreferences("heroes", Context.MODE_PRIVATE).getInt("cursor", 0));
  }
}
