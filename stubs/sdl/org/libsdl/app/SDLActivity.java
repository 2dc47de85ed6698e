/*
 * Stand-in for SDL2's Java activity (org.libsdl.app.SDLActivity), which no registry serves. No
 * engine is built here, so onCreate loads no native library: it shows a plain view that names the
 * libraries and the arguments the engine would have been started with. Key events that the
 * activity passes on, and the static entry points that SDL2 offers (onNativeKeyDown,
 * onNativeKeyUp, onNativeMouse), keep the last event they received, so that a run or a test can
 * see what would have reached the engine.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

public class SDLActivity extends Activity {
  /** The last key code pressed and released, and the last mouse event; -1 before any. */
  public static int lastKeyDown = -1, lastKeyUp = -1, lastMouseButton = -1, lastMouseAction = -1;
  public static float lastMouseX, lastMouseY;

  protected String[] getLibraries() {
    return new String[]{"SDL2", "SDL2_mixer", "main"};
  }

  protected String[] getArguments() {
    return new String[0];
  }

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    TextView view = new TextView(this);
    view.setText("SDL stand-in\nlibraries: " + String.join(", ", getLibraries())
        + "\narguments: " + String.join(" ", getArguments()));
    setContentView(view);
  }

  /** Keys that reach SDL go to its key entry points; Back stays with the activity. */
  @Override public boolean dispatchKeyEvent(KeyEvent event) {
    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) return super.dispatchKeyEvent(event);
    if (event.getAction() == KeyEvent.ACTION_DOWN) onNativeKeyDown(event.getKeyCode());
    else if (event.getAction() == KeyEvent.ACTION_UP) onNativeKeyUp(event.getKeyCode());
    return true;
  }

  public static void onNativeKeyDown(int keycode) {
    lastKeyDown = keycode;
  }

  public static void onNativeKeyUp(int keycode) {
    lastKeyUp = keycode;
  }

  public static void onNativeMouse(int button, int action, float x, float y, boolean relative) {
    lastMouseButton = button;
    lastMouseAction = action;
    lastMouseX = x;
    lastMouseY = y;
  }
}
