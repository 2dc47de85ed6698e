/*
 * Stand-in for the game engines' native side (EDuke32 for DukeActivity, the DOOM engine for
 * GameActivity), which is not built here. Robolectric shadows replace the JNI methods that both
 * activities declare in the same shapes: every input call is kept in order, mode() answers 5 (a
 * level is running) unless a test sets another value, and running() answers the last run state
 * sent with input type 7.
 */
package info.syvolix.stubs;

import info.syvolix.freedoom.DukeActivity;
import info.syvolix.freedoom.GameActivity;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

public final class Engine {
  /** One input call: "type code state" and, for sticks (type 2), the four values. */
  public static final List<String> calls = new ArrayList<>();
  public static int mode = 5;
  public static boolean running;

  private Engine() {}

  static void input(int type, int code, int state, float right, float forward, float turn, float lookUp) {
    if (type == 7) running = state != 0;
    calls.add(type == 2 ? String.format(Locale.ROOT, "2 %.2f %.2f %.2f %.2f", right, forward, turn, lookUp)
        : type + " " + code + " " + state);
  }

  /** The calls of one type, in order. */
  public static List<String> of(int type) {
    List<String> result = new ArrayList<>();
    for (String call : calls) if (call.startsWith(type + " ")) result.add(call);
    return result;
  }

  /** A fresh engine: the host starts each activity with one. */
  public static void reset() {
    calls.clear();
    mode = 5;
    running = false;
  }

  @Implements(DukeActivity.class)
  public static class Duke extends ShadowActivity {
    @Implementation protected static int mode() { return mode; }
    @Implementation protected static boolean running() { return running; }
    @Implementation protected static void input(int type, int code, int state, float right,
        float forward, float turn, float lookUp) {
      Engine.input(type, code, state, right, forward, turn, lookUp);
    }
  }

  @Implements(GameActivity.class)
  public static class Doom extends ShadowActivity {
    @Implementation protected static int mode() { return mode; }
    @Implementation protected static boolean running() { return running; }
    @Implementation protected static void input(int type, int code, int state, float right,
        float forward, float turn, float lookUp) {
      Engine.input(type, code, state, right, forward, turn, lookUp);
    }
  }
}
