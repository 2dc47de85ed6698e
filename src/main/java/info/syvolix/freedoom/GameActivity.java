package info.syvolix.freedoom;

import android.content.SharedPreferences;
import android.hardware.input.InputManager;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import org.libsdl.app.SDLActivity;

/**
 * DOOM / Freedoom through the DOOM engine. MainActivity.play starts it with the game (freedoom1,
 * freedoom2, doom or doom2), the language and the number of episodes, after writing
 * games/<game>/default.cfg and crispy.cfg.
 */
public final class GameActivity
    extends SDLActivity implements InputManager.InputDeviceListener {

  public static native int mode();
  public static native boolean running();
  public static native void input(int type, int code, int state, float right,
      float forward, float turn, float lookUp);

  private String game;
  private int language, episodes;
  private boolean dialog;
  private boolean run;
  private int turn, move;
  private int activePad = -1;
  private boolean trigger;
  private String t(String key) { return Texts.get(language, key); }
  private File folder() { return new File(getFilesDir(), "games/" + game); }
  /** Sensitivity and run state are kept per campaign, in preferences named after the game. */
  private SharedPreferences prefs() { return getSharedPreferences(game, MODE_PRIVATE); }
  /** The engine writes slot N, counted from 0, as doomsav<N>.dsg in the save folder. */
  private File save(int slot) { return new File(folder(), "doomsav" + slot + ".dsg"); }

  private void command(int type, int code, int state) {
    input(type, code, state, 0, 0, 0, 0);
  }

  @Override protected String[] getLibraries() {
    return new String[]{"SDL2", "SDL2_mixer", "crispy-doom"};
  }

  @Override protected String[] getArguments() {
    // The bundled Freedoom WADs are copied to files/bundled, imported originals stored in
    // files/originals.
    File wad = new File(getFilesDir(), (game.startsWith("freedoom") ? "bundled/" : "originals/") + game + ".wad");
    return new String[]{"-iwad", wad.toString(), "-config", new File(folder(), "default.cfg").toString(),
        "-extraconfig", new File(folder(), "crispy.cfg").toString(), "-savedir", folder().toString()};
  }

  @Override protected void onCreate(Bundle b) {
    game = getIntent().getStringExtra("game");
    if (game == null) game = "freedoom1";
    language = getIntent().getIntExtra("language", Texts.system());
    episodes = getIntent().getIntExtra("episodes", 1);
    turn = prefs().getInt("turn", 100);
    move = prefs().getInt("move", 100);
    run = prefs().getBoolean("run", false);
    super.onCreate(b);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    InputManager im = (InputManager) getSystemService(INPUT_SERVICE);
    im.registerInputDeviceListener(this, null);
    // Pushes the stored run state to the engine once the native side is up.
    command(7, 0, run ? 1 : 0);
  }

  // Clears stick and trigger states after focus or device changes.
  private void resetInput() {
    command(4, 0, 0);
    trigger = false;
  }

  @Override public void onInputDeviceAdded(int id) {
  }
  @Override public void onInputDeviceChanged(int id) {
  }
  @Override public void onInputDeviceRemoved(int id) {
    resetInput();
  }

  @Override public boolean dispatchKeyEvent(KeyEvent e) {
    if (dialog) return super.dispatchKeyEvent(e);
    int state = e.getAction() == KeyEvent.ACTION_UP ? 0 : 1;
    int mapped = ControllerConfig.key(this, e);
    // Held keys send one press and one release. Repeats are swallowed.
    if (e.getRepeatCount() > 0) return true;
    if (mapped == KeyEvent.KEYCODE_BUTTON_START || mapped == KeyEvent.KEYCODE_MENU
        || mapped == KeyEvent.KEYCODE_BUTTON_MODE || mapped == KeyEvent.KEYCODE_BACK
        || mapped == KeyEvent.KEYCODE_BUTTON_B) {
      // The menu opens on release. The press is swallowed too, so the game sees neither edge.
      if (state == 0) actions();
      return true;
    }
    if (mapped == KeyEvent.KEYCODE_BUTTON_THUMBL) {
      if (state == 0) {
        run = !running();
        prefs().edit().putBoolean("run", run).apply();
        command(7, 0, run ? 1 : 0);
        Toast.makeText(this, t(run ? "run_on" : "run_off"), Toast.LENGTH_SHORT).show();
      }
      return true;
    }
    // Every other button reaches the engine through SDL under its mapped code, where the joyb_
    // bindings of default.cfg and crispy.cfg act on it.
    return super.dispatchKeyEvent(mapped == e.getKeyCode() ? e : new KeyEvent(e.getDownTime(),
        e.getEventTime(), e.getAction(), mapped, e.getRepeatCount(), e.getMetaState(),
        e.getDeviceId(), e.getScanCode(), e.getFlags(), e.getSource()));
  }

  @Override public boolean dispatchGenericMotionEvent(MotionEvent e) {
    // Non-joystick motion gets default handling.
    if ((e.getSource() & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK)
      return super.dispatchGenericMotionEvent(e);
    if (dialog) return true;
    float[] sticks = ControllerConfig.axes(this, e);
    float fire = Math.max(e.getAxisValue(MotionEvent.AXIS_RTRIGGER), e.getAxisValue(MotionEvent.AXIS_GAS));
    boolean active = fire > .4f;
    for (float stick : sticks) if (stick != 0) active = true;
    // Only one pad drives input. Another device takes over only once it shows activity, and state
    // is reset first so no direction stays held.
    if (activePad != e.getDeviceId()) {
      if (!active) return true;
      resetInput();
      activePad = e.getDeviceId();
    }
    if (mode() == 5) {
      // Left stick moves and strafes, right stick turns; there is no looking up or down.
      input(2, 0, 0, sticks[0] * move / 100, -sticks[1] * move / 100, sticks[2] * turn / 100, 0);
      // RT (or GAS) fires on its edges only, as game action 0.
      if ((fire > .4f) != trigger) command(1, 0, (trigger = fire > .4f) ? 1 : 0);
    }
    return true;
  }

  @Override public void onBackPressed() {
    if (!dialog) actions();
  }

  private void resumeGame() {
    dialog = false;
    command(3, 0, 0);
  }

  private void actions() {
    // This is set before the reset so key and motion handling stop at once.
    dialog = true;
    resetInput();
    command(3, 0, 1);
    // After a pick, dismissal must not resume, because the pick resumes itself or hands off to a
    // dialog that does.
    boolean[] selected = {false};
    String[] labels = {t("resume"), t("new"), t("save"), t("load"), t("gamepad_settings"),
        t("controls"), t("controllers"), t("exit")};
    ControllerConfig.builder(this, language)
        .setTitle("PLAYHUB · DOOM")
        .setItems(labels, (d, i) -> {
          selected[0] = true;
          if (i == 0) resumeGame();
          else if (i == 1) newGame();
          else if (i == 2 || i == 3) slots(i == 3);
          else if (i == 4) sensitivity();
          else if (i == 5) ControlsHelp.show(this, language, this::resumeGame);
          else if (i == 6) ControllerConfig.show(this, language, this::resumeGame);
          else finish();
        })
        .setNegativeButton(t("back"), null)
        .setOnDismissListener(d -> {
          if (!selected[0]) resumeGame();
        }).show();
  }

  private void newGame() {
    // Difficulty 0..3, then the episode from 1; a single-episode game asks no second question.
    boolean[] handedOn = {false};
    ControllerConfig.builder(this, language)
        .setTitle(t("difficulty"))
        .setItems(new String[]{t("easy"), t("normal"), t("hard"), t("nightmare")}, (d, skill) -> {
          if (episodes <= 1) { command(8, skill, 1); return; }
          handedOn[0] = true;
          String[] labels = new String[episodes];
          for (int i = 0; i < episodes; i++) labels[i] = t("episode") + " " + (i + 1);
          ControllerConfig.builder(this, language)
              .setTitle(t("episode"))
              .setItems(labels, (e, episode) -> command(8, skill, episode + 1))
              .setNegativeButton(t("back"), null)
              .setOnDismissListener(e -> resumeGame()).show();
        })
        .setNegativeButton(t("back"), null)
        .setOnDismissListener(d -> {
          if (!handedOn[0]) resumeGame();
        }).show();
  }

  private void slots(boolean load) {
    // Labels are 1-based and files 0-based, so "Slot 1" is doomsav0.dsg.
    String[] labels = new String[6];
    for (int i = 0; i < 6; i++)
      labels[i] = t("slot") + " " + (i + 1) + (save(i).isFile() ? " ✓" : " · " + t("empty"));
    ControllerConfig.builder(this, language)
        .setTitle(t(load ? "load" : "save"))
        .setItems(labels, (d, i) -> {
          // Loading an empty slot only shows a toast. Dismissal still resumes.
          if (load && !save(i).isFile()) {
            Toast.makeText(this, t("empty"), Toast.LENGTH_SHORT).show();
            return;
          }
          command(load ? 6 : 5, i, 0);
          if (!load) Toast.makeText(this, t("saving"), Toast.LENGTH_SHORT).show();
        })
        .setNegativeButton(t("back"), null)
        .setOnDismissListener(d -> resumeGame()).show();
  }

  private void sensitivity() {
    LinearLayout box = new LinearLayout(this);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setPadding(30, 20, 30, 20);
    TextView turnText = new TextView(this);
    TextView moveText = new TextView(this);
    TextView hint = new TextView(this);
    SeekBar turnSeek = new SeekBar(this);
    SeekBar moveSeek = new SeekBar(this);
    // Progress 0..19 maps to 10..200% as (p+1)*10. A setting of 100 gives progress 9.
    turnSeek.setMax(19);
    moveSeek.setMax(19);
    SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
      public void onProgressChanged(SeekBar s, int p, boolean u) {
        turnText.setText(t("turn_sensitivity") + ": " + (turnSeek.getProgress() + 1) * 10 + "%");
        moveText.setText(t("move_sensitivity") + ": " + (moveSeek.getProgress() + 1) * 10 + "%");
      }
      public void onStartTrackingTouch(SeekBar s) {
      }
      public void onStopTrackingTouch(SeekBar s) {
      }
    };
    turnSeek.setOnSeekBarChangeListener(listener);
    moveSeek.setOnSeekBarChangeListener(listener);
    turnSeek.setProgress(turn / 10 - 1);
    moveSeek.setProgress(move / 10 - 1);
    listener.onProgressChanged(turnSeek, turnSeek.getProgress(), false);
    hint.setText(t("sensitivity_hint"));
    box.addView(turnText);
    box.addView(turnSeek);
    box.addView(moveText);
    box.addView(moveSeek);
    box.addView(hint);
    ControllerConfig.builder(this, language)
        .setTitle(t("gamepad_settings")).setView(box)
        .setPositiveButton(t("apply"), (d, i) -> store((turnSeek.getProgress() + 1) * 10,
            (moveSeek.getProgress() + 1) * 10))
        .setNeutralButton(t("reset"), (d, i) -> store(100, 100))
        .setNegativeButton(t("back"), null)
        .setOnDismissListener(d -> resumeGame()).show();
  }

  /** Apply and Reset store both values for this campaign. Back keeps the old ones. */
  private void store(int turnValue, int moveValue) {
    turn = turnValue;
    move = moveValue;
    prefs().edit().putInt("turn", turn).putInt("move", move).apply();
  }

  /**
   * Stops held sticks and triggers from staying pressed while paused.
   */
  @Override protected void onPause() {
    resetInput();
    super.onPause();
  }
  @Override protected void onDestroy() {
    InputManager im = (InputManager) getSystemService(INPUT_SERVICE);
    im.unregisterInputDeviceListener(this);
    super.onDestroy();
    // Ends the whole process, so the next launch loads the native libraries from scratch.
    android.os.Process.killProcess(android.os.Process.myPid());
  }
}
