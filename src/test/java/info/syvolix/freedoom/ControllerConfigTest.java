package info.syvolix.freedoom;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ControllerConfigTest {
  private final Context context = RuntimeEnvironment.getApplication();

  private int key(int device, int code) { return ControllerConfig.key(context, App.key(device, KeyEvent.ACTION_DOWN, code)); }

  @Test public void keyUsesTheProfileUnlessAButtonIsMappedAndNeverRemapsBack() {
    App.pad(3, 1406);
    assertEquals(KeyEvent.KEYCODE_BUTTON_B, key(3, KeyEvent.KEYCODE_BUTTON_A));
    assertEquals(KeyEvent.KEYCODE_BUTTON_X, key(3, KeyEvent.KEYCODE_BUTTON_Y));
    context.getSharedPreferences("controller_1406_1_" + "Pad 3".hashCode(), Context.MODE_PRIVATE).edit()
        .putInt("button_" + KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_R1)
        .putInt("button_" + KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BUTTON_A).apply();
    assertEquals(KeyEvent.KEYCODE_BUTTON_R1, key(3, KeyEvent.KEYCODE_BUTTON_A));
    assertEquals(KeyEvent.KEYCODE_BACK, key(3, KeyEvent.KEYCODE_BACK));
    App.pad(4, 1118);
    assertEquals(KeyEvent.KEYCODE_BUTTON_A, key(4, KeyEvent.KEYCODE_BUTTON_A));
  }

  @Test public void axesApplyTheDeadZoneThenRescaleThenInvert() {
    App.pad(5, 1118);
    float[] values = ControllerConfig.axes(context, App.motion(5, MotionEvent.AXIS_X, .1f,
        MotionEvent.AXIS_Y, .59f, MotionEvent.AXIS_Z, -1f));
    assertArrayEquals(new float[]{0, .5f, -1, 0}, values, .001f);
    context.getSharedPreferences("controller_1118_1_" + "Pad 5".hashCode(), Context.MODE_PRIVATE).edit()
        .putInt("deadzone", 50).putBoolean("invert_1", true).apply();
    values = ControllerConfig.axes(context, App.motion(5, MotionEvent.AXIS_X, .4f, MotionEvent.AXIS_Y, .75f));
    assertArrayEquals(new float[]{0, -.5f, 0, 0}, values, .001f);
  }
}
