package info.syvolix.freedoom;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import info.syvolix.stubs.Engine;
import java.io.ByteArrayInputStream;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInputEvent;
import org.robolectric.shadows.ShadowToast;

/** Drives the app as a user would: starts it, waits for its worker, reads and presses the screen. */
final class App {
  private App() {}

  /** Starts MainActivity with the launcher's intent, or the one given, and waits for preparation. */
  static MainActivity start(Intent intent) {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    until(() -> {
      String screen = screen(activity);
      for (int language = 0; language < 3; language++)
        if (screen.contains(Texts.get(language, "ready")) || screen.contains(Texts.get(language, "error"))) return true;
      return false;
    });
    return activity;
  }

  static MainActivity start() {
    return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
  }

  /** Runs the main looper, and lets the app's worker thread go on, until the condition holds. */
  static void until(BooleanSupplier condition) {
    // Robolectric's clock stands still here, so the wait counts its own steps: 60 s at most.
    for (int step = 0; ; step++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
      if (step > 3000) throw new AssertionError("timed out");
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

  /** The activity's button whose label starts with the text. */
  static Button button(Activity activity, String label) {
    Button button = find(activity.getWindow().getDecorView(), label);
    if (button == null) throw new AssertionError("no button " + label + " in\n" + screen(activity));
    return button;
  }

  /** Presses the activity's button whose label starts with the text. */
  static void click(Activity activity, String label) {
    button(activity, label).performClick();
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

  /** Connects a gamepad with two sticks (X, Y, Z, RZ), a hat and triggers. */
  static InputDevice pad(int id, int vendor) {
    InputDeviceBuilder builder = InputDeviceBuilder.newBuilder().setId(id).setName("Pad " + id)
        .setVendorId(vendor).setProductId(1).setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK);
    for (int axis : new int[]{MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ,
        MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y})
      builder.addMotionRange(axis, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0);
    for (int axis : new int[]{MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER})
      builder.addMotionRange(axis, InputDevice.SOURCE_JOYSTICK, 0, 1, 0, 0, 0);
    InputDevice device = builder.build();
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager.class)).addInputDevice(device);
    return device;
  }

  static KeyEvent key(int device, int action, int code) {
    return from(device, new KeyEvent(0, 0, action, code, 0, 0, device, 0, 0, InputDevice.SOURCE_GAMEPAD));
  }

  /** Robolectric's events answer getDevice() only with the device set on them. */
  private static <T extends android.view.InputEvent> T from(int device, T event) {
    ((ShadowInputEvent) Shadow.extract(event)).setDevice(InputDevice.getDevice(device));
    return event;
  }

  /** Presses and releases a button on the activity or dialog. */
  static void press(Object target, int device, int code) {
    for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
      if (target instanceof Activity) ((Activity) target).dispatchKeyEvent(key(device, action, code));
      else ((android.app.Dialog) target).dispatchKeyEvent(key(device, action, code));
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** A joystick event of the device with the given axis, value pairs. */
  static MotionEvent motion(int device, float... pairs) {
    MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
    MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
    for (int i = 0; i < pairs.length; i += 2) coords[0].setAxisValue((int) pairs[i], pairs[i + 1]);
    return from(device, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, properties, coords, 0, 0, 1, 1,
        device, 0, InputDevice.SOURCE_JOYSTICK, 0));
  }

  /** Starts the activity that the app asked for, as the host does, with a fresh engine stand-in. */
  static <T extends Activity> T launch(Class<T> type, Intent intent) {
    assertEquals(type.getName(), intent.getComponent().getClassName());
    Engine.reset();
    return Robolectric.buildActivity(type, intent).setup().get();
  }

  /** Answers the file picker that the activity opened with a document holding the data. */
  static void pickFile(Activity activity, byte[] data) {
    ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
    Uri uri = Uri.parse("content://documents/picked" + data.length);
    shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(data));
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
  }

  /** The text of the last toast. */
  static String toast() {
    return ShadowToast.getTextOfLatestToast();
  }

  /** The upload server that the activity's LAN import dialog opened. */
  static UploadServer upload(MainActivity activity) throws ReflectiveOperationException {
    java.lang.reflect.Field field = MainActivity.class.getDeclaredField("upload");
    field.setAccessible(true);
    return (UploadServer) field.get(activity);
  }

  /** The slider at position i of the box that the dialog on top shows. */
  static android.widget.SeekBar slider(int i) {
    ViewGroup box = (ViewGroup) ((ViewGroup) dialog().findViewById(android.R.id.custom)).getChildAt(0);
    return (android.widget.SeekBar) box.getChildAt(i);
  }
}
