/*
 * Robolectric tests of MainActivity's menu. They cover first-start preparation, the language
 * choice, the About text, controller mapping, per-game help, the store dialog, and launcher
 * shortcuts and deep links. Screens are compared by their full visible text, so relabelling a
 * button breaks these assertions. Intents the activity starts are read back through App.started.
 */
package info.syvolix.freedoom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
  private final Context context = RuntimeEnvironment.getApplication();

  /**
   * Before preparation ends the screen says Preparing. Once ready, the full text must match the
   * listed menu after the title line is removed. Each game button has a left drawable, and both
   * bundled Freedoom WADs pass WadFiles.inspect. One Back leaves a section and a second finishes
   * the activity.
   */
  @Test public void startShowsTheMenuAndGetsReadyAndBackLeavesSectionsThenCloses() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertTrue(App.screen(activity).contains("Preparing game data…"));
    App.until(() -> App.screen(activity).contains("Ready · Offline · USB / Bluetooth gamepad"));
    assertEquals("SYVOLIX  /  PLAY\nSYVOLIX GAMES\nChoose a game. Separate campaigns, saves and controls.\n"
        + "DOOM / Freedoom\nDuke Nukem 3D\nHeroes II\nControllers · Profiles and buttons\n"
        + "Мова / Язык / Language\nAbout · Credits and licenses\nReady · Offline · USB / Bluetooth gamepad\n",
        App.screen(activity).replace("SYVOLIX Games\n", ""));
    for (String game : new String[]{"DOOM / Freedoom", "Duke Nukem 3D", "Heroes II"})
      assertNotNull(game, App.button(activity, game).getCompoundDrawables()[0]);
    for (String name : new String[]{"freedoom1", "freedoom2"})
      assertNotNull(WadFiles.inspect(new File(activity.getFilesDir(), "bundled/" + name + ".wad")));
    App.click(activity, "Heroes II");
    assertTrue(App.screen(activity).contains("HEROES II"));
    activity.onBackPressed();
    assertTrue(App.screen(activity).contains("SYVOLIX GAMES"));
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  /**
   * Index 1 stores language 1 in the ui prefs and switches the texts to Russian at once. A fresh
   * MainActivity reads the same pref.
   */
  @Test public void languageIsStoredAppliedAndKeptOnTheNextStart() {
    MainActivity activity = App.start();
    App.click(activity, "Мова / Язык / Language");
    App.pick(1);
    assertEquals(1, context.getSharedPreferences("ui", Context.MODE_PRIVATE).getInt("language", -1));
    assertTrue(App.screen(activity).contains("Выберите игру."));
    assertTrue(App.screen(App.start()).contains("Готово · Офлайн"));
  }

  /**
   * The test waits for the SDL2.txt block, so that the slower licence text has loaded before the
   * dialog is read.
   */
  @Test public void aboutShowsVersionCreditsAndEachLicence() {
    MainActivity activity = App.start();
    App.click(activity, "About");
    App.until(() -> App.dialogText().contains("=== SDL2.txt ==="));
    String about = App.dialogText();
    assertTrue(about, about.contains("SYVOLIX Games 0.3.0\n\nDeveloped by PIXELHALL"));
    for (String licence : new String[]{"Freedoom.txt", "GPL-2.0.txt", "SDL2.txt"})
      assertTrue(licence, about.contains("=== " + licence + " ===\n"));
    assertTrue(about.contains("GNU GENERAL PUBLIC LICENSE"));
  }

  /**
   * Without a pad, Controllers only asks for one. With pad 7 present, the picks choose the device,
   * then the mapping, then an action. The R2 press assigns that action, after which
   * ControllerConfig.key turns a raw R2 from device 7 into THUMBL. A second mapping turns A into
   * B.
   */
  @Test public void controllersNeedAGamepadThenMapItsProfileAndButtons() {
    MainActivity activity = App.start();
    App.click(activity, "Controllers");
    assertTrue(App.dialogText().contains("Connect a USB or Bluetooth gamepad."));
    App.press(AlertDialog.BUTTON_POSITIVE);
    App.pad(7, 1118);
    App.click(activity, "Controllers");
    App.pick(0);
    App.pick(1);
    App.pick(7);
    App.press(App.dialog(), 7, KeyEvent.KEYCODE_BUTTON_R2);
    assertEquals(KeyEvent.KEYCODE_BUTTON_THUMBL, ControllerConfig.key(activity, App.key(7, 0, KeyEvent.KEYCODE_BUTTON_R2)));
    // Gamepad B is Back in a dialog: the action list closes to the controller's menu.
    App.press(App.dialog(), 7, KeyEvent.KEYCODE_BUTTON_B);
    assertTrue(App.dialogText().contains("Map buttons"));
    App.pick(0);
    App.pick(2);
    assertEquals(KeyEvent.KEYCODE_BUTTON_B, ControllerConfig.key(activity, App.key(7, 0, KeyEvent.KEYCODE_BUTTON_A)));
    App.press(App.dialog(), 7, KeyEvent.KEYCODE_BUTTON_B);
    // In the app's menu, B is Back and A is OK.
    App.pad(8, 1118);
    App.click(activity, "Heroes II");
    App.press(activity, 8, KeyEvent.KEYCODE_BUTTON_B);
    assertTrue(App.screen(activity).contains("SYVOLIX GAMES"));
    // Focus is requested through touch so that the A press activates the Duke button.
    App.button(activity, "Duke").requestFocusFromTouch();
    App.press(activity, 8, KeyEvent.KEYCODE_BUTTON_A);
    assertTrue(App.screen(activity).contains("DUKE NUKEM 3D"));
  }

  @Test public void helpShowsEachGamesControls() {
    MainActivity activity = App.start();
    App.click(activity, "DOOM / Freedoom");
    App.click(activity, "Buttons · How to play");
    assertTrue(App.dialogText().startsWith("Buttons · How to play\nMOVEMENT AND RUNNING"));
    // Back returns to the main menu before each next section is opened.
    for (String game : new String[]{"Duke Nukem 3D", "Heroes II"}) {
      activity.onBackPressed();
      App.click(activity, game);
      App.click(activity, "Buttons · How to play");
      assertTrue(App.dialogText().contains(game.startsWith("Duke") ? "Left stick: move. Right stick: look." : "Left stick: cursor"));
    }
  }

  @Test public void originalsOpenTheBrowserOrShowTheAddress() {
    MainActivity activity = App.start();
    App.click(activity, "DOOM / Freedoom");
    App.click(activity, "Where to get the original games");
    assertTrue(App.dialogText().contains("The complete original campaigns are sold separately."));
    // checkActivities(true) makes starting an activity that nothing resolves fail. The neutral
    // button shows the support address instead, and once a browser resolver is registered, the
    // positive button opens the store page.
    shadowOf(activity.getApplication()).checkActivities(true);
    App.press(AlertDialog.BUTTON_NEUTRAL);
    assertTrue(App.dialogText().contains("https://help.bethesda.net/app/answers/detail/a_id/66400"));
    Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.gog.com/en/game/doom_doom_ii"));
    ResolveInfo info = new ResolveInfo();
    info.activityInfo = new android.content.pm.ActivityInfo();
    info.activityInfo.packageName = "browser";
    info.activityInfo.name = "Browser";
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(browser, info);
    App.click(activity, "Where to get the original games");
    App.press(AlertDialog.BUTTON_POSITIVE);
    assertEquals(browser.getData(), App.started(activity).getData());
    activity.onBackPressed();
    App.click(activity, "Duke Nukem 3D");
    App.click(activity, "Where to get the original games");
    assertTrue(App.dialogText().contains("https://store.steampowered.com/app/434050/"));
  }

  /**
   * Builds a launcher Intent for an activity alias in the app's package, for example LaunchDoom2.
   */
  private static Intent alias(String name) {
    return new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName("info.syvolix.freedoom", "info.syvolix.freedoom." + name));
  }

  /**
   * The Doom II alias starts GameActivity with freedoom2 at once. The Duke alias and the Heroes
   * deep link only open their section while their data is missing. Once doom.wad and the GRP
   * exist, onNewIntent starts the matching game on the already open activity.
   */
  @Test public void shortcutsOpenTheirSectionAndStartTheGameOnceReady() throws Exception {
    MainActivity doom = App.start(alias("LaunchDoom2"));
    Intent game = App.started(doom);
    assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
    assertEquals("freedoom2", game.getStringExtra("game"));
    MainActivity duke = App.start(alias("LaunchDuke"));
    assertTrue(App.screen(duke).contains("DUKE NUKEM 3D"));
    assertNull(App.started(duke));
    Data.write(new File(duke.getFilesDir(), "games/duke/DUKE3D.GRP"), Data.grp());
    MainActivity heroes = App.start(new Intent(Intent.ACTION_VIEW, Uri.parse("technozongames://game/heroes2")));
    assertTrue(App.screen(heroes).contains("HEROES II"));
    assertNull(App.started(heroes));
    Data.write(new File(heroes.getFilesDir(), "originals/doom.wad"), Data.wad("E1M1"));
    heroes.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("technozongames://game/doom")));
    assertEquals("doom", App.started(heroes).getStringExtra("game"));
    heroes.onNewIntent(alias("LaunchDuke"));
    assertEquals(DukeActivity.class.getName(), App.started(heroes).getComponent().getClassName());
  }
}
