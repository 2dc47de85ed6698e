/*
 * Shows a scrollable help dialog with the localized controls text, styled by ControllerConfig, and
 * runs the given callback once it closes by any route.
 */
package info.syvolix.freedoom;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.widget.ScrollView;
import android.widget.TextView;

final class ControlsHelp {
  static void show(Activity activity, int language, Runnable after) {
    // Converts 24 density-independent pixels to pixels, e.g. density 2.0 gives 48, so the side and
    // bottom padding are 48 and the top is 24.
    int padding = Math.round(24 * activity.getResources().getDisplayMetrics().density);
    TextView body = new TextView(activity);
    body.setText(Texts.get(language, "controls_body"));
    body.setTextSize(18);
    body.setTextColor(Color.WHITE);
    body.setPadding(padding, padding / 2, padding, padding);
    ScrollView scroll = new ScrollView(activity);
    scroll.addView(body);
    scroll.setFocusable(true);
    AlertDialog dialog = ControllerConfig.builder(activity, language)
        .setTitle(Texts.get(language, "controls"))
        .setView(scroll)
        .setPositiveButton(Texts.get(language, "close"), null)
        .create();
    // Runs on button press, back or outside tap alike, so callers can resume after any dismissal;
    // a null callback is allowed.
    dialog.setOnDismissListener(d -> {
      if (after != null) after.run();
    });
    dialog.setOnKeyListener((d, code, event) -> ControllerConfig.dialogKey(activity, dialog, event));
    dialog.show();
    scroll.requestFocus();
  }
}
