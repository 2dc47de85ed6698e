package info.syvolix.freedoom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Drives the app as a user would: starts it, waits for its worker, reads and presses the screen. */
final class App {
  private App() {}

  /** Starts MainActivity with the launcher's intent, or the one given, and waits for preparation. */
  static MainActivity start(Intent intent) {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    until(() -> screen(activity).contains(Texts.get(Texts.system(), "ready"))
        || screen(activity).contains(Texts.get(Texts.system(), "error")));
    return activity;
  }

  static MainActivity start() {
    return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
  }

  /** Runs the main looper, and lets the app's worker thread go on, until the condition holds. */
  static void until(BooleanSupplier condition) {
    long deadline = System.currentTimeMillis() + 60000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
      if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
      try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
  }

  /** Every text that a view shows, a line each, in order. */
  static String screen(View view) {
    StringBuilder out = new StringBuilder();
    walk(view, out);
    return out.toString();
  }

  static String screen(Activity activity) { return screen(activity.getWindow().getDecorView()); }

  private static void walk(View view, StringBuilder out) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof ListView) {
      ListView list = (ListView) view;
      for (int i = 0; i < list.getCount(); i++) out.append(list.getItemAtPosition(i)).append('\n');
    } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      out.append(((TextView) view).getText()).append('\n');
    }
    if (view instanceof ViewGroup && !(view instanceof ListView))
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) walk(((ViewGroup) view).getChildAt(i), out);
  }

  /** Presses the activity's button whose label starts with the text. */
  static void click(Activity activity, String label) {
    Button button = find(activity.getWindow().getDecorView(), label);
    if (button == null) throw new AssertionError("no button " + label + " in\n" + screen(activity));
    button.performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static Button find(View view, String label) {
    if (view instanceof Button && ((Button) view).getText().toString().startsWith(label)) return (Button) view;
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        Button found = find(((ViewGroup) view).getChildAt(i), label);
        if (found != null) return found;
      }
    return null;
  }

  /** The dialog on top, if it is showing. */
  static AlertDialog dialog() {
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  static String dialogText() {
    AlertDialog dialog = dialog();
    return dialog == null || !dialog.isShowing() ? "" : screen(dialog.getWindow().getDecorView());
  }

  /** Picks item i of the list dialog on top. */
  static void pick(int item) {
    shadowOf(dialog()).clickOnItem(item);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Presses a dialog button: AlertDialog.BUTTON_POSITIVE, _NEGATIVE or _NEUTRAL. */
  static void press(int which) {
    dialog().getButton(which).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The next activity that the app asked to start, or null. */
  static Intent started(Activity activity) {
    return shadowOf(activity).getNextStartedActivity();
  }
}
