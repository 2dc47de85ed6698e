/*
 * Runs the launcher's menu for three games: a home screen, a DOOM/Freedoom section, a Duke Nukem
 * 3D section and a Heroes II section, all built in code with no layout files. The `section` field
 * picks what `screen()` and `buttons()` draw, and every menu change rebuilds the whole view tree.
 * On start, `prepare()` copies the bundled Freedoom WADs on the single worker thread and then sets
 * `ready`, which `play()` requires. Imports, downloads and Heroes setup also run on that worker.
 * Each sets `busy` first, so buttons are drawn disabled, and clears it through `runOnUiThread`
 * when done. A game named by the launch intent is held in `launchGame` until the app is ready.
 */
package info.syvolix.freedoom;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public class MainActivity extends Activity {
  /**
   * A single thread runs background jobs one at a time, in the order they were submitted, so a
   * copy, import or download never overlaps another.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private TextView status;
  private LinearLayout list;
  private UploadServer upload;
  /**
   * `ready` becomes true once both bundled WADs are in place. `busy` is true while a user-started
   * background job runs, and `button()` reads it to draw every button disabled.
   */
  private boolean ready, busy;
  /**
   * `language` indexes the chooser list: 0 Ukrainian, 1 Russian, 2 English. `section` is 0 for
   * home, 1 for DOOM, 2 for Duke and 3 for Heroes II.
   */
  private int language, section;
  /**
   * Game requested by the launch intent, or null when none is pending. `launchRequested()` reads
   * it and clears it, so each request launches at most once.
   */
  private String launchGame;
  private String t(String key) { return Texts.get(language, key); }
  /**
   * Converts density-independent units to pixels; with a display density of 2.0, dp(42) rounds to
   * 84 px.
   */
  private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
  private File originals() { return new File(getFilesDir(), "originals"); }

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    // Falls back to the language reported by `Texts.system()` until the user picks one in
    // `chooseLanguage()`.
    language = getSharedPreferences("ui", MODE_PRIVATE).getInt("language", Texts.system());
    // The launch intent is read before `screen()`, so the first screen already shows the requested
    // section; `prepare()` then starts the WAD copy that eventually triggers the launch.
    readLaunch(getIntent());
    screen();
    prepare();
  }

  /**
   * When the activity receives a new intent, the section is redrawn. If preparation already
   * finished, the launch happens here; otherwise `prepare()` performs it when it completes.
   */
  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    readLaunch(intent);
    screen();
    if (ready) launchRequested();
  }

  private void readLaunch(Intent intent) {
    String component = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
    String game = component.endsWith("LaunchDoom") ? "doom"
        : component.endsWith("LaunchDoom2") ? "doom2"
            : component.endsWith("LaunchDuke") ? "duke" : null;
    Uri data = intent.getData();
    if (data != null && "technozongames".equals(data.getScheme()) && "game".equals(data.getHost())) {
      game = data.getLastPathSegment();
    }
    if ("heroes2".equals(game)) {
      section = 3;
      launchGame = "heroes2";
    } else if ("duke".equals(game)) {
      section = 2;
      launchGame = "duke";
    } else if ("doom".equals(game) || "doom2".equals(game)) {
      section = 1;
      launchGame = game;
    }
  }

  /**
   * Heroes II and Duke start only when their main data file exists; otherwise nothing launches and
   * the user simply sees that section's menu.
   */
  private void launchRequested() {
    String game = launchGame;
    launchGame = null;
    if ("heroes2".equals(game)) {
      if (new File(getFilesDir(), "games/heroes2/resources/data/heroes2.agg").isFile()) playHeroes();
    } else if ("duke".equals(game)) {
      if (new File(getFilesDir(), "games/duke/DUKE3D.GRP").isFile()) {
        startActivity(new Intent(this, DukeActivity.class).putExtra("language", language));
      }
    } else if ("doom".equals(game) || "doom2".equals(game)) {
      // Without an imported original, the request falls back to Freedoom: "doom2" with no
      // originals/doom2.wad plays "freedoom2".
      if (!new File(originals(), game + ".wad").isFile()) game = game.equals("doom") ? "freedoom1" : "freedoom2";
      play(game);
    }
  }

  /**
   * Builds a plain label; the size is in scaled pixels and 5 dp of vertical padding separates
   * stacked labels.
   */
  private TextView text(String value, int size, int color) {
    TextView item = new TextView(this);
    item.setText(value);
    item.setTextSize(size);
    item.setTextColor(color);
    item.setPadding(0, dp(5), 0, dp(5));
    return item;
  }

  /**
   * Rebuilds the whole screen and replaces the `list` and `status` fields, so callers must not
   * keep older view references. Section 1 uses the generic "intro" text; the other sections have
   * their own.
   */
  private void screen() {
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(42), dp(20), dp(42), dp(16));
    root.setBackgroundColor(Color.rgb(12, 19, 27));
    TextView mark = text("SYVOLIX  /  PLAY", 15, Color.rgb(244, 185, 66));
    mark.setLetterSpacing(.18f);
    root.addView(mark);
    TextView title = text(section == 1 ? "DOOM" : section == 2 ? "DUKE NUKEM 3D"
        : section == 3 ? "HEROES II" : "SYVOLIX GAMES", 36, Color.WHITE);
    title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    root.addView(title);
    root.addView(text(t(section == 0 ? "games_intro" : section == 2 ? "duke_intro"
        : section == 3 ? "heroes_intro" : "intro"), 16, Color.LTGRAY));
    ScrollView scroll = new ScrollView(this);
    list = new LinearLayout(this);
    list.setOrientation(LinearLayout.VERTICAL);
    scroll.addView(list);
    // Zero height with weight 1 lets the scroll view take the space left over, which keeps the
    // status line at the bottom.
    root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    // The status depends on `ready` because `screen()` also runs after preparation has finished,
    // for example on a section change.
    status = text(t(ready ? "ready" : "preparing"), 13, Color.rgb(169, 184, 196));
    root.addView(status);
    setContentView(root);
    buttons();
  }

  /**
   * Adds one styled button to the end of the current `list`, so callers clear the list first and
   * then add buttons in display order.
   */
  private void button(String value, Runnable action) {
    Button item = new Button(this);
    SpannableString content = new SpannableString(value);
    int line = value.indexOf("\n");
    // Text after the first line break is shown smaller, as a subtitle.
    if (line >= 0) content.setSpan(new RelativeSizeSpan(.65f), line + 1, value.length(), 0);
    item.setText(content);
    item.setAllCaps(false);
    item.setTextSize(18);
    item.setTextColor(Color.WHITE);
    item.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
    item.setPadding(dp(20), 0, dp(20), 0);
    item.setMinHeight(dp(54));
    // Icons appear only on the three home entries, matched by their exact labels; the DOOM entry
    // uses the app icon.
    if (section == 0 && (value.equals("Duke Nukem 3D") || value.equals("DOOM / Freedoom") || value.equals("Heroes II"))) {
      Drawable icon = getDrawable(value.equals("Duke Nukem 3D") ? R.drawable.duke_generated_icon
          : value.equals("Heroes II") ? R.drawable.heroes2_art : R.drawable.syvolix_icon);
      icon.setBounds(0, 0, dp(42), dp(42));
      item.setCompoundDrawables(icon, null, null, null);
      item.setCompoundDrawablePadding(dp(14));
    }
    // Focus recolors the button amber with dark text, so controller or remote navigation shows
    // which entry is selected.
    item.setOnFocusChangeListener((v, focus) -> {
      GradientDrawable surface = new GradientDrawable();
      surface.setCornerRadius(dp(9));
      surface.setColor(focus ? Color.rgb(244, 185, 66) : Color.rgb(26, 39, 52));
      item.setTextColor(focus ? Color.rgb(12, 19, 27) : Color.WHITE);
      item.setBackground(surface);
    });
    // Initial unfocused background, matching what the focus listener sets when focus leaves.
    GradientDrawable normal = new GradientDrawable();
    normal.setCornerRadius(dp(9));
    normal.setColor(Color.rgb(26, 39, 52));
    item.setBackground(normal);
    // Two-line buttons get 72 dp so their subtitle fits; single-line buttons get 56 dp.
    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        dp(value.contains("\n") ? 72 : 56));
    layout.setMargins(0, dp(5), 0, dp(5));
    list.addView(item, layout);
    // Buttons are drawn disabled while `busy`, which is why every change of `busy` is followed by
    // `buttons()`.
    item.setEnabled(!busy);
    item.setOnClickListener(v -> action.run());
  }

  /**
   * DOOM and Heroes II have their own builders. The home menu and the Duke menu share the last
   * three entries: controllers, language and about.
   */
  private void buttons() {
    if (section == 1) { doomButtons(); return; }
    if (section == 3) { heroesButtons(); return; }
    list.removeAllViews();
    if (section == 0) {
      button("DOOM / Freedoom", () -> {
        section = 1;
        screen();
        // After rebuilding, the first button takes focus so a controller can navigate the new menu
        // at once.
        list.getChildAt(0).requestFocusFromTouch();
      });
      button("Duke Nukem 3D", () -> {
        section = 2;
        screen();
        list.getChildAt(0).requestFocusFromTouch();
      });
      button("Heroes II", () -> {
        section = 3;
        screen();
        list.getChildAt(0).requestFocusFromTouch();
      });
    } else {
      // The Duke menu offers play when DUKE3D.GRP is installed and download when it is not, so
      // exactly one of the two appears.
      if (new File(getFilesDir(), "games/duke/DUKE3D.GRP").isFile()) {
        button(t("duke_play"), () -> startActivity(
            new Intent(this, DukeActivity.class).putExtra("language", language)));
      }
      if (!new File(getFilesDir(), "games/duke/DUKE3D.GRP").isFile()) button(t("duke_download"), this::downloadDuke);
      // Choice 0 starts the network upload. Any other choice opens the document picker with
      // request code 8, and falls back to the network upload when no picker app exists.
      button(t("duke_import"), () -> ControllerConfig.builder(this, language).setTitle(t("duke_import"))
          .setItems(new String[]{t("lan"), t("picker").replace("WAD", "GRP")}, (d, choice) -> {
            if (choice == 0) { networkImport(); return; }
            try {
              startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
                  .addCategory(Intent.CATEGORY_OPENABLE), 8);
            } catch (ActivityNotFoundException ignored) { networkImport(); }
          }).setNegativeButton(t("back"), null).show());
      button(t("controls"), () -> message(t("controls"), t("duke_help")));
      button(t("sources"), () -> open("https://store.steampowered.com/app/434050/"));
      button(t("games_back"), () -> {
        section = 0;
        screen();
        list.getChildAt(0).requestFocusFromTouch();
      });
    }
    button(t("controllers"), () -> ControllerConfig.show(this, language, null));
    button(t("language"), this::chooseLanguage);
    button(t("about"), this::licenses);
  }

  /**
   * When the window regains focus with nothing focused, the first button is focused again, keeping
   * controller navigation working.
   */
  @Override public void onWindowFocusChanged(boolean focused) {
    super.onWindowFocusChanged(focused);
    if (focused && list != null && list.getChildCount() > 0 && getCurrentFocus() == null) {
      list.getChildAt(0).requestFocusFromTouch();
    }
  }

  /**
   * Every key event passes through `ControllerConfig.navigation` first, so menus react to the
   * translated key rather than the raw one.
   */
  @Override public boolean dispatchKeyEvent(KeyEvent event) {
    // A remapped controller event counts as handled.
    KeyEvent remapped = ControllerConfig.navigation(this, event);
    return super.dispatchKeyEvent(remapped) || remapped != event;
  }

  /**
   * Back from any game section returns to home; only from home does it take the default behavior.
   */
  @Override public void onBackPressed() {
    if (section != 0) {
      section = 0;
      screen();
      list.getChildAt(0).requestFocusFromTouch();
    } else super.onBackPressed();
  }

  /**
   * Freedoom entries are always listed; an original DOOM or DOOM II entry appears only when its
   * WAD was imported into `originals()`.
   */
  private void doomButtons() {
    list.removeAllViews();
    button(t("games_back"), () -> { section = 0; screen(); list.getChildAt(0).requestFocusFromTouch(); });
    button(t("phase1") + "\n" + t("asset_source"), () -> play("freedoom1"));
    button(t("phase2") + "\n" + t("asset_source"), () -> play("freedoom2"));
    // Each lambda captures its own loop value, so each button plays the matching WAD.
    for (String game : new String[]{"doom", "doom2"}) {
      if (new File(originals(), game + ".wad").isFile())
        button((game.equals("doom") ? "DOOM" : "DOOM II") + " · " + t("imported") + "\n"
            + t("original_source"), () -> play(game));
    }
    button(t("add"), this::importOptions);
    button(t("controls"), this::help);
    button(t("sources"), this::sources);
    button(t("language"), this::chooseLanguage);
    button(t("about"), this::licenses);
  }

  private File heroesRoot() { return new File(getFilesDir(), "games/heroes2"); }

  /**
   * Play replaces download once resources/data/heroes2.agg exists. Unlike the DOOM menu, the back
   * entry is placed last here.
   */
  private void heroesButtons() {
    list.removeAllViews();
    if (new File(heroesRoot(), "resources/data/heroes2.agg").isFile())
      button(t("heroes_play"), this::playHeroes);
    else button(t("heroes_download"), this::downloadHeroes);
    // Choosing the ZIP picker starts request code 9 and returns. The network choice, and a picker
    // that cannot be opened, both reach `networkImport()`.
    button(t("heroes_import"), () -> ControllerConfig.builder(this, language)
        .setTitle(t("heroes_import"))
        .setItems(new String[]{t("lan"), t("picker").replace("WAD", "ZIP")}, (d, choice) -> {
          if (choice != 0) {
            try {
              startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
                  .addCategory(Intent.CATEGORY_OPENABLE), 9);
              return;
            } catch (ActivityNotFoundException ignored) { }
          }
          networkImport();
        }).setNegativeButton(t("back"), null).show());
    button(t("controls"), () -> message(t("controls"), t("heroes_help")));
    button(t("controllers"), () -> ControllerConfig.show(this, language, null));
    button(t("language"), this::chooseLanguage);
    button(t("about"), this::licenses);
    button(t("games_back"), () -> { section = 0; screen(); list.getChildAt(0).requestFocusFromTouch(); });
  }

  /**
   * Recursively mirrors an asset folder into `output`: a path that lists children is treated as a
   * folder, and anything else is copied as a file.
   */
  private void copyHeroesAssets(String path, File output) throws IOException {
    String[] children = getAssets().list(path);
    if (children != null && children.length > 0) {
      output.mkdirs();
      for (String child : children) copyHeroesAssets(path + "/" + child, new File(output, child));
      return;
    }
    // The parent folder is created because a file can be reached through a recursion that never
    // created it.
    output.getParentFile().mkdirs();
    // Existing files are kept, except translations, which are always refreshed.
    if (output.isFile() && !path.endsWith(".mo")) return;
    try (InputStream input = getAssets().open(path); FileOutputStream output_stream = new FileOutputStream(output)) {
      byte[] buffer = new byte[65536]; int read;
      while ((read = input.read(buffer)) != -1) output_stream.write(buffer, 0, read);
    }
  }

  /**
   * Refuses while another job runs. Otherwise it copies assets and writes the config on the
   * worker, then starts `HeroesActivity` on the UI thread after `busy` is cleared.
   */
  private void playHeroes() {
    if (busy) return;
    busy = true;
    buttons();
    worker.execute(() -> {
      try {
        copyHeroesAssets("heroes", heroesRoot());
        // `writeDefault` skips an existing fheroes2.cfg, so the language written on the first run
        // stays there; English writes an empty lang value.
        writeDefault(new File(heroesRoot(), "fheroes2.cfg"),
            "videomode = 960x540:1920x1080\nfirst time game run = off\nscroll speed = 2\nfullscreen = on\nlang = "
            + (language == 0 ? "uk" : language == 1 ? "ru" : "") + "\n");
        runOnUiThread(() -> {
          busy = false;
          buttons();
          startActivity(new Intent(this, HeroesActivity.class).putExtra("language", language));
        });
      } catch (Exception failure) {
        runOnUiThread(() -> {
          busy = false;
          buttons();
          message(t("error_title"), t("heroes_invalid"));
        });
      }
    });
  }

  /**
   * Downloads Heroes II data on the worker. On success the menu is rebuilt, so the play entry
   * appears if heroes2.agg now exists.
   */
  private void downloadHeroes() {
    if (busy) return;
    busy = true;
    buttons();
    status.setText(t("importing"));
    worker.execute(() -> {
      try {
        HeroesDownload.download(heroesRoot());
        runOnUiThread(() -> {
          busy = false;
          buttons();
          status.setText(t("ready"));
          list.getChildAt(0).requestFocusFromTouch();
        });
      } catch (Exception failure) {
        runOnUiThread(() -> {
          busy = false;
          buttons();
          message(t("error_title"), t("error"));
        });
      }
    });
  }

  /**
   * Copies freedoom1 and freedoom2 from assets into files/bundled, skipping any .wad already
   * there. Each copy goes to a .tmp file, is synced, checked by `WadFiles.inspect`, and only then
   * renamed, so only a complete, checked copy carries the final name. On failure the status shows
   * the error and `ready` stays false, so `play()` keeps refusing.
   */
  private void prepare() {
    worker.execute(() -> {
      try {
        File folder = new File(getFilesDir(), "bundled");
        folder.mkdirs();
        for (String name : new String[]{"freedoom1","freedoom2"}) {
          File output = new File(folder, name + ".wad");
          if (output.isFile()) continue;
          File temporary = new File(folder, name + ".tmp");
          try (InputStream input = getAssets().open(name + ".wad"); FileOutputStream copy = new FileOutputStream(temporary)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) copy.write(buffer, 0, read);
            // Flushes the data to storage before the rename makes the file visible under its final
            // name.
            copy.getFD().sync();
          }
          WadFiles.inspect(temporary);
          if (!temporary.renameTo(output)) throw new IOException("Не удалось сохранить игру");
        }
        runOnUiThread(() -> {
          ready = true;
          status.setText(t("ready"));
          list.getChildAt(0).requestFocusFromTouch();
          // A launch held back while preparing runs now.
          launchRequested();
        });
      } catch (Exception failure) { runOnUiThread(() -> status.setText(t("error"))); }
    });
  }

  /**
   * Writes a file only when nothing exists at that path, so user edits and earlier defaults are
   * never overwritten.
   */
  private void writeDefault(File target, String value) throws IOException {
    if (target.exists()) return;
    try (FileOutputStream output = new FileOutputStream(target)) {
      output.write(value.getBytes("UTF-8"));
    }
  }

  /**
   * Shows a "wait" toast until preparation is done and no job is running. Otherwise it writes
   * per-game configs under games/<game> and starts `GameActivity` with the game, language and
   * episode count.
   */
  private void play(String game) {
    if (!ready || busy) {
      Toast.makeText(this, t("wait"), Toast.LENGTH_SHORT).show();
      return;
    }
    try {
      File config = new File(getFilesDir(), "games/" + game);
      config.mkdirs();
      writeDefault(new File(config, "default.cfg"),
"use_joystick 1\njoyb_fire 0\njoyb_use 2\njoyb_strafe -1\njoyb_speed 29\n"
+ "snd_musicdevice 3\nsnd_sfxdevice 3\nsfx_volume 10\nmusic_volume 7\n"
+ "show_messages 1\n");
      writeDefault(new File(config, "crispy.cfg"),
"use_gamepad 1\nuse_analog 1\njoystick_x_axis 2\njoystick_y_axis 1\n"
+ "joystick_strafe_axis 0\njoystick_look_axis -1\njoystick_x_dead_zone 18\n"
+ "joystick_y_dead_zone 18\njoystick_strafe_dead_zone 18\njoyb_menu_activate 6\n"
+ "joyb_toggle_automap 4\njoyb_prevweapon 9\njoyb_nextweapon 10\nfullscreen 1\n"
+ "aspect_ratio_correct 1\ninteger_scaling 0\nsmooth_pixel_scaling 0\n"
+ "window_width 960\nwindow_height 540\ncrispy_hires 1\ncrispy_widescreen 1\n"
+ "crispy_uncapped 1\ncrispy_fpslimit 60\nshow_endoom 0\n");
      // One-time update of existing configs to the current button layout.
      File marker = new File(config, "movement-v1");
      // The marker is written only after all three updates succeed, so an IOException midway
      // leaves it absent and the updates run again next time; since `updateSetting` replaces the
      // key, repeating it gives the same result.
      if (!marker.exists()) {
        updateSetting(new File(config, "default.cfg"), "joyb_speed", -1);
        updateSetting(new File(config, "default.cfg"), "joyb_jump", 3);
        updateSetting(new File(config, "crispy.cfg"), "crispy_jump", 1);
        writeDefault(marker, "1");
      }
      // Freedoom Phase 1 passes 4 and an imported DOOM passes the count read from its WAD; every
      // other game passes 1.
      int episodes = game.equals("freedoom1") ? 4 : game.equals("doom")
          ? WadFiles.episodes(new File(originals(), "doom.wad")) : 1;
      startActivity(new Intent(this, GameActivity.class).putExtra("game", game)
          .putExtra("language", language).putExtra("episodes", episodes));
    } catch (IOException failure) { message(t("error_title"), t("error")); }
  }

  /**
   * Drops every line whose trimmed text is the key followed by whitespace and appends "key value"
   * at the end. For example, "joyb_speed 29" is removed and "joyb_speed -1" is added. The quoted
   * key matches literally, and "joyb_speedx 5" stays because the key must be followed by
   * whitespace. The result is written to a .tmp file, synced and renamed over the target.
   */
  private void updateSetting(File target, String key, int value) throws IOException {
    StringBuilder content = new StringBuilder();
    try (BufferedReader input = new BufferedReader(
        new InputStreamReader(new FileInputStream(target), "UTF-8"))) {
      String line;
      while ((line = input.readLine()) != null) {
        if (!line.trim().matches(Pattern.quote(key) + "\\s+.*"))
          content.append(line).append('\n');
      }
    }
    content.append(key).append(' ').append(value).append('\n');
    File temporary = new File(target.getParentFile(), target.getName() + ".tmp");
    try (FileOutputStream output = new FileOutputStream(temporary)) {
      output.write(content.toString().getBytes("UTF-8"));
      output.getFD().sync();
    }
    if (!temporary.renameTo(target)) throw new IOException("Cannot update controller settings");
  }

  /**
   * Shows a one-button dialog through the controller-aware builder used for every dialog here.
   */
  private void message(String title, String body) {
    ControllerConfig.builder(this, language).setTitle(title).setMessage(body)
        .setPositiveButton(t("ok"), null).show();
  }

  /**
   * Downloads into games/duke on the worker; on an IOException the error appears both in the
   * status line and in a dialog.
   */
  private void downloadDuke() {
    if (busy) return;
    busy = true;
    buttons();
    status.setText(t("duke_downloading"));
    worker.execute(() -> {
      try {
        DukeDownload.download(new File(getFilesDir(), "games/duke"));
        runOnUiThread(() -> {
          busy = false;
          buttons();
          status.setText(t("ready"));
          list.getChildAt(0).requestFocusFromTouch();
        });
      } catch (IOException failure) {
        runOnUiThread(() -> {
          busy = false;
          buttons();
          status.setText(t("duke_download_error"));
          message(t("error_title"), t("duke_download_error"));
        });
      }
    });
  }

  /**
   * DOOM import choice: 0 starts the network upload, anything else opens the file picker.
   */
  private void importOptions() {
    ControllerConfig.builder(this, language).setTitle(t("import_title"))
        .setItems(new String[]{t("lan"), t("picker")}, (dialog, choice) -> {
          if (choice == 0) networkImport(); else pick();
        }).setNegativeButton(t("back"), null).show();
  }

  /**
   * Tries ACTION_OPEN_DOCUMENT, then ACTION_GET_CONTENT, and finally the network upload, so some
   * import path is always offered; both pickers use request code 7.
   */
  private void pick() {
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
        .addCategory(Intent.CATEGORY_OPENABLE);
    try {
      startActivityForResult(intent, 7);
    } catch (ActivityNotFoundException opener) {
      try {
        Intent content = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
            .addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(content, 7);
      } catch (ActivityNotFoundException ignored) { networkImport(); }
    }
  }

  /**
   * Code 9 installs a Heroes II ZIP, code 8 a Duke GRP and code 7 a WAD. Cancelled results and
   * results with no URI are ignored. Each stream is opened and read on the worker and closed by
   * try-with-resources.
   */
  @Override protected void onActivityResult(int code, int result, Intent data) {
    super.onActivityResult(code, result, data);
    if (code == 9 && result == RESULT_OK && data != null && data.getData() != null) {
      Uri uri = data.getData();
      busy = true;
      buttons();
      worker.execute(() -> {
        try (InputStream input = getContentResolver().openInputStream(uri)) {
          if (input == null) throw new IOException("Missing ZIP");
          HeroesFiles.install(input, heroesRoot());
          runOnUiThread(() -> {
            busy = false;
            buttons();
            status.setText(t("imported"));
          });
        } catch (Exception failure) {
          runOnUiThread(() -> {
            busy = false;
            buttons();
            message(t("error_title"), t("heroes_invalid"));
          });
        }
      });
      return;
    }
    if (code == 8 && result == RESULT_OK && data != null && data.getData() != null) {
      Uri uri = data.getData();
      busy = true;
      buttons();
      status.setText(t("importing"));
      worker.execute(() -> {
        try (InputStream input = getContentResolver().openInputStream(uri)) {
          if (input == null) throw new IOException("Missing GRP");
          DukeFiles.install(input, new File(getFilesDir(), "games/duke"));
          runOnUiThread(() -> {
            busy = false;
            buttons();
            status.setText(t("imported"));
          });
        } catch (Exception failure) {
          runOnUiThread(() -> {
            busy = false;
            buttons();
            status.setText(t("duke_invalid"));
            message(t("error_title"), t("duke_invalid"));
          });
        }
      });
      return;
    }
    if (code != 7 || result != RESULT_OK || data == null || data.getData() == null) return;
    Uri uri = data.getData();
    busy = true;
    buttons();
    status.setText(t("importing"));
    worker.execute(() -> {
      try (InputStream input = getContentResolver().openInputStream(uri)) {
        if (input == null) throw new IOException("Файл недоступен");
        // The installer returns the file it wrote, whose name is shown in the status line.
        File file = WadFiles.install(input, originals());
        runOnUiThread(() -> {
          busy = false;
          buttons();
          status.setText(t("imported") + ": " + file.getName());
        });
      } catch (Exception failure) {
        runOnUiThread(() -> {
          busy = false;
          buttons();
          status.setText(t("invalid"));
          message(t("error_title"), t("error"));
        });
      }
    });
  }

  /**
   * Closes any previous upload server first, so only one listens at a time. The target folder
   * follows the section: Heroes root, games/duke, or `originals()` for DOOM.
   */
  private void networkImport() {
    if (upload != null) upload.close();
    try {
      upload = new UploadServer(section == 3 ? heroesRoot()
          : section == 2 ? new File(getFilesDir(), "games/duke") : originals(), language, name ->
          runOnUiThread(() -> { buttons(); status.setText(t("imported") + ": " + name); }), section);
      StringBuilder links = new StringBuilder();
      // One link per local address, built from the server's port and token and separated by blank
      // lines.
      for (String address : UploadServer.addresses()) {
        links.append("http://").append(address).append(":").append(upload.port())
            .append("/").append(upload.token).append("\n\n");
      }
      // With no address found, the dialog shows a no-network note instead of links.
      if (links.length() == 0) links.append(t("no_network"));
      ControllerConfig.builder(this, language).setTitle(section == 3
          ? "Heroes II ZIP" : section == 2 ? "DUKE3D.GRP" : t("transfer_title"))
          .setMessage(t("transfer_body") + links + (section == 3 ? t("heroes_invalid")
              : section == 2 ? t("transfer_note").replace("WAD", "GRP")
              : t("transfer_note")))
          .setPositiveButton(t("close"), null)
          .setOnDismissListener(dialog -> {
            // Closing the dialog stops the server and refreshes the menu.
            if (upload != null) { upload.close(); upload = null; }
            buttons();
          }).show();
    } catch (IOException failure) { message(t("error_title"), t("error")); }
  }

  /**
   * The order of the three entries defines the `language` values. A choice is saved to preferences
   * and the whole screen is rebuilt in the new language.
   */
  private void chooseLanguage() {
    ControllerConfig.builder(this, language).setTitle(t("language"))
        .setSingleChoiceItems(new String[]{"Українська", "Русский", "English"}, language,
        (dialog, selected) -> {
          language = selected;
          getSharedPreferences("ui", MODE_PRIVATE).edit().putInt("language", selected).apply();
          dialog.dismiss();
          screen();
          list.getChildAt(0).requestFocusFromTouch();
        }).setNegativeButton(t("back"), null).show();
  }

  private void help() { ControlsHelp.show(this, language, null); }

  /**
   * Positive and neutral buttons open two store pages through `open()`.
   */
  private void sources() {
    ControllerConfig.builder(this, language).setTitle("DOOM + DOOM II · id Software")
        .setMessage(t("originals_body"))
        .setPositiveButton("GOG", (d, id) -> open("https://www.gog.com/en/game/doom_doom_ii"))
        .setNeutralButton(t("bethesda"), (d, id) -> open("https://help.bethesda.net/app/answers/detail/a_id/66400"))
        .setNegativeButton(t("back"), null).show();
  }

  /**
   * When no app can open the page, the address is shown in a dialog instead.
   */
  private void open(String address) {
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(address)));
    } catch (ActivityNotFoundException failure) { message(t("open_other"), address); }
  }

  /**
   * Reads every file under assets/licenses on the worker, adds each after a "=== name ===" header,
   * and shows the text in a scrolling dialog. An IOException stops the reading, and the text
   * collected so far is still shown.
   */
  private void licenses() {
    worker.execute(() -> {
      StringBuilder text = new StringBuilder("SYVOLIX Games 0.3.0\n\n" + t("credits") + "\n\n");
      try {
        for (String file : getAssets().list("licenses")) {
          text.append("\n=== ").append(file).append(" ===\n");
          try (BufferedReader input = new BufferedReader(new InputStreamReader(
              getAssets().open("licenses/" + file)))) {
            String line;
            while ((line = input.readLine()) != null) text.append(line).append('\n');
          }
        }
      } catch (IOException ignored) { }
      runOnUiThread(() -> {
        TextView item = text(text.toString(), 14, Color.WHITE);
        item.setPadding(dp(20), dp(20), dp(20), dp(20));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(item);
        ControllerConfig.builder(this, language).setTitle(t("about")).setView(scroll)
            .setPositiveButton(t("close"), null).show();
      });
    });
  }

  /**
   * Stops the upload server. `shutdown` accepts no new jobs but lets queued ones finish.
   */
  @Override protected void onDestroy() {
    if (upload != null) upload.close();
    worker.shutdown();
    super.onDestroy();
  }
}
