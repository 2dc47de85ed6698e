/*
 * Robolectric tests of the Duke Nukem 3D section and DukeActivity. They cover the demo download
 * failing, GRP import through the picker keeping earlier data, and gamepad input reaching the stub
 * Engine through menus, buttons and sticks. Engine.calls is compared as an exact ordered list, so
 * every new engine call changes these expectations.
 */
package info.syvolix.freedoom;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import info.syvolix.stubs.Engine;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DukeTest {
  private static MainActivity duke() {
    MainActivity activity = App.start();
    App.click(activity, "Duke Nukem 3D");
    return activity;
  }

  /**
   * The demo download is expected to fail in the test environment; the error shows in a dialog and
   * on screen, and games/duke stays empty.
   */
  @Test public void demoDownloadEndsInItsErrorWithoutInternet() {
    MainActivity activity = duke();
    App.click(activity, "↓ Download free demo");
    assertTrue(App.screen(activity).contains("Downloading demo from Dukeworld…"));
    App.until(() -> App.dialogText().contains("Could not download the demo."));
    assertTrue(App.screen(activity).contains("Could not download the demo."));
    assertArrayEquals(new String[0], new File(activity.getFilesDir(), "games/duke").list());
  }

  @Test public void importGrpFromThePickerKeepsTheOldFileWhenRejected() throws IOException {
    MainActivity activity = duke();
    // The imports run rejected, accepted, rejected. After the last one the dialog says previous
    // data is kept, the stored file still equals the imported GRP, and the section offers Play
    // instead of the demo download.
    for (byte[] grp : new byte[][]{new byte[64], Data.grp(), new byte[64]}) {
      App.click(activity, "＋ Import DUKE3D.GRP");
      App.pick(1);
      App.pickFile(activity, grp);
      App.until(() -> App.screen(activity).contains(grp.length == 64 ? "Use an unmodified DUKE3D.GRP" : "Imported"));
    }
    assertTrue(App.dialogText().contains("Previous data is preserved."));
    assertArrayEquals(Data.grp(), Files.readAllBytes(new File(activity.getFilesDir(), "games/duke/DUKE3D.GRP").toPath()));
    assertTrue(App.screen(activity).contains("Play Duke Nukem 3D"));
    assertFalse(App.screen(activity).contains("Download free demo"));
  }

  @Test public void playDukeReachesTheEngineThroughMenuButtonsAndSticks() throws IOException {
    MainActivity main = App.start();
    Data.write(new File(main.getFilesDir(), "games/duke/DUKE3D.GRP"), Data.grp());
    App.click(main, "Duke Nukem 3D");
    App.click(main, "Play Duke Nukem 3D");
    android.content.Intent intent = App.started(main);
    assertEquals(2, intent.getIntExtra("language", -1));
    // run=true is stored before launch, so the single call on start already carries it.
    main.getSharedPreferences("duke", Context.MODE_PRIVATE).edit().putBoolean("run", true).apply();
    DukeActivity game = App.launch(DukeActivity.class, intent);
    assertEquals(List.of("7 0 1"), Engine.calls);
    App.pad(6, 1118);
    // Start opens the menu; the last engine call is recorded at that moment, and a later one when
    // the menu closes.
    App.press(game, 6, KeyEvent.KEYCODE_BUTTON_START);
    assertEquals("3 0 1", Engine.calls.get(Engine.calls.size() - 1));
    App.pick(2);
    // Save to item 5 gives one save call. Loading item 5 afterwards shows Empty and sends no load
    // call, because the stub engine writes no save file.
    App.pick(5);
    assertEquals(List.of("5 5 0"), Engine.of(5));
    App.press(game, 6, KeyEvent.KEYCODE_BUTTON_B);
    App.pick(3);
    App.pick(5);
    assertEquals("Empty", App.toast());
    assertEquals(List.of(), Engine.of(6));
    App.press(game, 6, KeyEvent.KEYCODE_BUTTON_B);
    App.pick(4);
    // Progress 14 becomes turn 150 (15 × 10) under the duke prefs.
    App.slider(1).setProgress(14);
    App.press(AlertDialog.BUTTON_POSITIVE);
    assertEquals(150, game.getSharedPreferences("duke", Context.MODE_PRIVATE).getInt("turn", 0));
    assertEquals("3 0 0", Engine.calls.get(Engine.calls.size() - 1));
    App.press(game, 6, KeyEvent.KEYCODE_BUTTON_THUMBL);
    assertEquals("Walking · L3: run", App.toast());
    assertFalse(game.getSharedPreferences("duke", Context.MODE_PRIVATE).getBoolean("run", true));
    // The log is cleared so the final list holds only the calls from D-pad up and the two motion
    // events. The second event keeps only the left trigger, and it produces the calls that undo
    // the first event's hat, stick and trigger.
    Engine.calls.clear();
    App.press(game, 6, KeyEvent.KEYCODE_DPAD_UP);
    game.dispatchGenericMotionEvent(App.motion(6, MotionEvent.AXIS_HAT_X, 1, MotionEvent.AXIS_Z, .59f,
        MotionEvent.AXIS_RTRIGGER, 1, MotionEvent.AXIS_LTRIGGER, 1));
    game.dispatchGenericMotionEvent(App.motion(6, MotionEvent.AXIS_LTRIGGER, 1));
    assertEquals(List.of("0 82 1", "0 82 0", "4 0 0", "0 79 1", "2 -0.00 0.00 0.75 0.00", "1 5 1", "1 62 1",
        "0 79 0", "2 -0.00 0.00 0.00 0.00", "1 5 0"), Engine.calls);
  }

  @Test public void backPassesToTheGameOutsideALevel() {
    App.pad(6, 1118);
    DukeActivity game = App.launch(DukeActivity.class, new android.content.Intent(
        org.robolectric.RuntimeEnvironment.getApplication(), DukeActivity.class));
    // With Engine.mode at 3, B is passed to the game as a press and release instead of opening the
    // menu.
    Engine.mode = 3;
    App.press(game, 6, KeyEvent.KEYCODE_BUTTON_B);
    assertEquals(List.of("7 0 0", "0 41 1", "0 41 0"), Engine.calls);
  }
}
