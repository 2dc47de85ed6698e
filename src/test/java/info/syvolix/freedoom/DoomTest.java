/*
 * Robolectric tests that drive the DOOM / Freedoom section through MainActivity and GameActivity.
 * They click labelled buttons, pick dialog items through the App helpers, and check three things:
 * the launch Intent extras, the config files written under the files directory, and the calls the
 * stub Engine records. Each test follows the order a user would: open the section, choose a
 * campaign or import a file, then launch or press gamepad keys. doom() opens the section, game()
 * starts GameActivity directly with fixed extras, and prefs() reads the per-campaign
 * SharedPreferences that the in-game menu and the run toggle write.
 */
package info.syvolix.freedoom;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.MotionEvent;
import info.syvolix.stubs.Engine;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DoomTest {
  /**
   * Reads the whole file as UTF-8 so that config contents, including exact newline placement, can
   * be compared as strings.
   */
  private static String read(File file) throws IOException {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  /**
   * Starts the app and opens the DOOM / Freedoom section; callers then click a campaign or import
   * entry inside it.
   */
  private static MainActivity doom() {
    MainActivity activity = App.start();
    App.click(activity, "DOOM / Freedoom");
    return activity;
  }

  @Test public void playFreedoomWritesTheConfigsOnceAndStartsTheGame() throws IOException {
    // Built directly rather than through App.start, so the campaign is clicked while preparation
    // is still running; that click is refused with a toast and starts nothing.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    App.click(activity, "DOOM / Freedoom");
    App.click(activity, "01   Freedoom: Phase 1");
    assertEquals("Please wait for preparation to finish", App.toast());
    assertNull(App.started(activity));
    // Only after the status line reads Ready · Offline does the same click produce a game Intent.
    App.until(() -> App.screen(activity).contains("Ready · Offline"));
    App.click(activity, "01   Freedoom: Phase 1");
    Intent game = App.started(activity);
    assertEquals("freedoom1", game.getStringExtra("game"));
    assertEquals(4, game.getIntExtra("episodes", 0));
    assertEquals(2, game.getIntExtra("language", -1));
    File folder = new File(activity.getFilesDir(), "games/freedoom1");
    String config = read(new File(folder, "default.cfg"));
    // The generated default.cfg must open with the joystick block and close with the speed and
    // jump bindings; crispy.cfg and a movement-v1 file are written next to it in the campaign
    // folder.
    assertTrue(config.startsWith("use_joystick 1\njoyb_fire 0\njoyb_use 2\njoyb_strafe -1\n"));
    assertTrue(config.endsWith("show_messages 1\njoyb_speed -1\njoyb_jump 3\n"));
    assertTrue(read(new File(folder, "crispy.cfg")).endsWith("show_endoom 0\ncrispy_jump 1\n"));
    assertTrue(new File(folder, "movement-v1").isFile());
    // default.cfg is overwritten with a single line, then Phase 2 and Phase 1 are launched again;
    // the file must still hold that line, so a repeat launch does not rewrite the config.
    Files.write(new File(folder, "default.cfg").toPath(), "joyb_speed 7\n".getBytes(StandardCharsets.UTF_8));
    App.click(activity, "02   Freedoom: Phase 2");
    assertEquals("freedoom2", App.started(activity).getStringExtra("game"));
    App.click(activity, "01   Freedoom: Phase 1");
    assertEquals("joyb_speed 7\n", read(new File(folder, "default.cfg")));
  }

  /**
   * Seeds Phase 2's config with two joyb_speed lines (one indented, with extra spaces), a longer
   * key joyb_speed_x and an old joyb_jump. Every joyb_speed and joyb_jump line is dropped wherever
   * it stood. joyb_speed_x and sfx_volume keep their order, and the new values are appended: five
   * lines in, four out.
   */
  @Test public void configUpdateReplacesEveryOldLineOfAKeyAndKeepsLongerKeys() throws IOException {
    MainActivity activity = doom();
    File config = Data.write(new File(activity.getFilesDir(), "games/freedoom2/default.cfg"),
        "joyb_speed 29\njoyb_speed_x 1\n  joyb_speed   5\njoyb_jump 4\nsfx_volume 10\n".getBytes(StandardCharsets.UTF_8));
    App.click(activity, "02   Freedoom: Phase 2");
    assertEquals("joyb_speed_x 1\nsfx_volume 10\njoyb_speed -1\njoyb_jump 3\n", read(config));
  }

  /**
   * Item 1 of the import dialog is the file picker. The test also expects a WAD holding E1M1 and
   * E2M1 to launch as doom with 2 episodes.
   */
  @Test public void importFromThePickerStoresAValidWadAndRejectsAnInvalidOne() {
    MainActivity activity = doom();
    App.click(activity, "＋   Import DOOM / DOOM II");
    App.pick(1);
    byte[] broken = Data.wad("E1M1");
    // Setting the first byte to 'P' turns the IWAD signature into a PWAD one, which the import
    // must refuse without writing originals/doom.wad.
    broken[0] = 'P';
    App.pickFile(activity, broken);
    App.until(() -> App.screen(activity).contains("File rejected. Use a complete DOOM / DOOM II IWAD"));
    assertTrue(App.dialogText().contains("Could not complete this action."));
    assertFalse(new File(activity.getFilesDir(), "originals/doom.wad").exists());
    App.click(activity, "＋   Import DOOM / DOOM II");
    App.pick(1);
    App.pickFile(activity, Data.wad("E1M1", "E2M1"));
    App.until(() -> App.screen(activity).contains("Imported: doom.wad"));
    App.click(activity, "DOOM · Imported");
    Intent game = App.started(activity);
    assertEquals("doom", game.getStringExtra("game"));
    assertEquals(2, game.getIntExtra("episodes", 0));
  }

  /**
   * Item 0 of the import dialog is the LAN upload; the page is served by an UploadServer reached
   * through its port and token.
   */
  @Test public void importOverTheLanStoresTheUploadUntilTheDialogCloses() throws Exception {
    MainActivity activity = doom();
    App.click(activity, "＋   Import DOOM / DOOM II");
    App.pick(0);
    assertTrue(App.dialogText().startsWith("Transfer DOOM.WAD / DOOM2.WAD\nOpen this address in a browser"));
    UploadServer server = App.upload(activity);
    // The assertion accepts either the port-and-token address or the same-network hint, so it
    // holds whichever text the dialog shows.
    assertTrue(App.dialogText().contains(":" + server.port() + "/" + server.token)
        || App.dialogText().contains("Connect the TV and phone / PC to the same home network."));
    String page = UploadServerTest.page(server);
    assertTrue(page.contains("DOOM → TV") && page.contains("accept='.wad'") && page.contains("Send to TV"));
    // A WAD with only MAP01 is stored as doom2.wad, not doom.wad.
    assertTrue(UploadServerTest.post(server.port(), server.token, Data.wad("MAP01")).startsWith("HTTP/1.1 200"));
    App.until(() -> App.screen(activity).contains("Imported: doom2.wad"));
    // After the positive button closes the dialog, a further post is refused with
    // ConnectException, so the server lives only as long as the dialog.
    App.press(AlertDialog.BUTTON_POSITIVE);
    assertThrows(ConnectException.class, () -> UploadServerTest.post(server.port(), server.token, new byte[12]));
    App.click(activity, "DOOM II · Imported");
    assertEquals("doom2", App.started(activity).getStringExtra("game"));
  }

  /**
   * Launches GameActivity from an Intent carrying the campaign name, episode count and language 2,
   * without going through MainActivity.
   */
  private static GameActivity game(String name, int episodes) {
    return App.launch(GameActivity.class, new Intent(org.robolectric.RuntimeEnvironment.getApplication(), GameActivity.class)
        .putExtra("game", name).putExtra("episodes", episodes).putExtra("language", 2));
  }

  /**
   * Settings are kept per campaign in a SharedPreferences file named after the game, for example
   * freedoom1.
   */
  private static SharedPreferences prefs(String name) {
    return org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
  }

  @Test public void inGameMenuSavesAndStoresTheSensitivityForThisCampaign() {
    MainActivity main = doom();
    App.click(main, "01   Freedoom: Phase 1");
    GameActivity game = App.launch(GameActivity.class, App.started(main));
    // The screen text shows the bundled WAD path followed by -config, the command line passed to
    // the engine.
    assertTrue(App.screen(game).contains("bundled/freedoom1.wad -config"));
    // Registers gamepad 9, so presses tagged with device 9 reach the game; X arrives at SDL as a
    // key up.
    App.pad(9, 1118);
    App.press(game, 9, KeyEvent.KEYCODE_BUTTON_X);
    assertEquals(KeyEvent.KEYCODE_BUTTON_X, SDLActivity.lastKeyUp);
    App.press(game, 9, KeyEvent.KEYCODE_BUTTON_START);
    assertTrue(App.dialogText().startsWith("PLAYHUB · DOOM\nResume\nNew game\nSave game\nLoad game"));
    // Item 2 is Save game and item 1 is its second slot. The assertion fixes the whole engine call
    // sequence from launch through the save.
    App.pick(2);
    App.pick(1);
    assertEquals(List.of("7 0 0", "4 0 0", "3 0 1", "5 1 0", "3 0 0"), Engine.calls);
    assertEquals("Saving…", App.toast());
    App.press(game, 9, KeyEvent.KEYCODE_BUTTON_START);
    // Item 4 opens the sensitivity sliders. Progress 19 on slider 1 stores turn 200 and progress 4
    // on slider 3 stores move 50, that is (progress + 1) × 10 in both cases. Nothing is written
    // under freedoom2.
    App.pick(4);
    App.slider(1).setProgress(19);
    App.slider(3).setProgress(4);
    App.press(AlertDialog.BUTTON_POSITIVE);
    assertEquals(200, prefs("freedoom1").getInt("turn", 0));
    assertEquals(50, prefs("freedoom1").getInt("move", 0));
    assertFalse(prefs("freedoom2").contains("turn"));
    // A single motion event with Y −1, Z .59 and a full right trigger yields one analog call with
    // these formatted values, followed by a trigger call recorded last.
    game.dispatchGenericMotionEvent(App.motion(9, MotionEvent.AXIS_Y, -1, MotionEvent.AXIS_Z, .59f, MotionEvent.AXIS_RTRIGGER, 1));
    assertEquals(List.of("2 0.00 0.50 1.00 0.00"), Engine.of(2));
    assertEquals("1 0 1", Engine.calls.get(Engine.calls.size() - 1));
  }

  /**
   * With one episode, New game followed by one more pick closes the dialog. With four episodes a
   * third list appears, and index 3 there is Episode 4.
   */
  @Test public void newGameAsksForTheEpisodeOnlyWhenThereAreSeveral() {
    GameActivity single = game("freedoom2", 1);
    // Back opens the same in-game menu that Start opens.
    single.onBackPressed();
    App.pick(1);
    App.pick(1);
    assertFalse(App.dialog().isShowing());
    assertEquals(List.of("7 0 0", "4 0 0", "3 0 1", "8 1 1", "3 0 0"), Engine.calls);
    GameActivity four = game("freedoom1", 4);
    four.onBackPressed();
    App.pick(1);
    App.pick(3);
    assertTrue(App.dialogText().contains("Episode 4"));
    App.pick(3);
    assertEquals(List.of("8 3 4"), Engine.of(8));
  }

  /**
   * A one-byte doomsav0.dsg is enough to mark Slot 1 as filled. Slot 2, which has no file, is
   * listed Empty, and choosing it only shows a toast. Choosing Slot 1 sends one load call.
   */
  @Test public void loadRefusesAnEmptySlot() throws IOException {
    GameActivity game = game("freedoom1", 4);
    Data.write(new File(game.getFilesDir(), "games/freedoom1/doomsav0.dsg"), new byte[1]);
    game.onBackPressed();
    App.pick(3);
    assertTrue(App.dialogText().contains("Slot 1 ✓\nSlot 2 · Empty"));
    App.pick(1);
    assertEquals("Empty", App.toast());
    game.onBackPressed();
    App.pick(3);
    App.pick(0);
    assertEquals(List.of("6 0 0"), Engine.of(6));
  }

  /**
   * L3 turns running on, shows a toast, sends the new state to the engine and stores run=true
   * under freedoom1. A freedoom2 launch then starts with running off, and relaunching freedoom1
   * restores it.
   */
  @Test public void runToggleIsStoredPerCampaign() {
    App.pad(9, 1118);
    GameActivity game = game("freedoom1", 4);
    App.press(game, 9, KeyEvent.KEYCODE_BUTTON_THUMBL);
    assertEquals("Running enabled · L3: walk", App.toast());
    assertEquals(List.of("7 0 0", "7 0 1"), Engine.of(7));
    assertTrue(prefs("freedoom1").getBoolean("run", false));
    game("freedoom2", 1);
    assertEquals(List.of("7 0 0"), Engine.of(7));
    game("freedoom1", 4);
    assertEquals(List.of("7 0 1"), Engine.of(7));
  }
}
