package info.syvolix.freedoom;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import info.syvolix.stubs.Engine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app in Robolectric as the launcher does, or with the link or alias given
 * in -Dlaunch (technozongames://game/doom2, LaunchDuke), and prints each screen it reaches.
 * Not part of the test run; the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test public void start() {
    String launch = System.getProperty("launch", "");
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    if (launch.contains("://")) intent = new Intent(Intent.ACTION_VIEW, Uri.parse(launch));
    else if (!launch.isEmpty())
      intent.setComponent(new ComponentName("info.syvolix.freedoom", "info.syvolix.freedoom." + launch));
    System.out.println("== start: " + intent);
    MainActivity main = App.start(intent);
    System.out.println("== MainActivity\n" + App.screen(main));
    Intent next = App.started(main);
    if (next == null) return;
    System.out.println("== asked to start " + next.getComponent().getClassName() + " with " + extras(next));
    Class<? extends Activity> type;
    try {
      type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
    } catch (ClassNotFoundException e) { throw new AssertionError(e); }
    Activity game = Robolectric.buildActivity(type, next).setup().get();
    System.out.println("== " + type.getSimpleName() + "\n" + App.screen(game));
    if (!Engine.calls.isEmpty()) System.out.println("== engine calls: " + Engine.calls);
  }

  private static String extras(Intent intent) {
    Bundle extras = intent.getExtras();
    StringBuilder out = new StringBuilder("{");
    if (extras != null) for (String key : extras.keySet()) out.append(' ').append(key).append('=').append(extras.get(key));
    return out.append(" }").toString();
  }
}
