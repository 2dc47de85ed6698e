/*
 * Stores per-controller input settings and opens a chain of Android dialogs that edit them. Each
 * physical controller gets its own SharedPreferences file from prefs(), holding "profile",
 * "button_<raw code>", "axis_0".."axis_3", "invert_0".."invert_3" and "deadzone". key() and axes()
 * read that file to translate raw key codes and normalise stick axes, and navigation() and
 * dialogKey() use key() so a gamepad can drive menus. show() opens the device list, then device()
 * and its sub-dialogs; each sub-dialog reopens its parent from its dismiss listener.
 */
package info.syvolix.freedoom;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class ControllerConfig {
	/**
	 * Every dialog made through this builder gets dialogKey() as its key listener, because
	 * create() is overridden and Builder.show() goes through create(); a later setOnKeyListener on
	 * the dialog replaces it, as buttons() and test() do.
	 */
	public static AlertDialog.Builder builder(Activity activity, final int lang) {
		return new AlertDialog.Builder(activity) {
			@Override
			public AlertDialog create() {
				AlertDialog d = super.create();
				d.setOnKeyListener((i, k, e) -> dialogKey(activity, d, e));
				return d;
			}
		};
	}

	/** maps the profile's A to DPAD_CENTER and B to BACK so a gamepad can navigate menus */
	public static KeyEvent navigation(Context context, KeyEvent ev) {
		if (!KeyEvent.isGamepadButton(ev.getKeyCode()))
			return ev;
		int raw = key(context, ev);
		// The lookup goes through key(), so remapping applies first: with profile 2 and no
		// explicit mapping, raw BUTTON_B becomes BUTTON_A and then DPAD_CENTER.
		int nav = raw == KeyEvent.KEYCODE_BUTTON_A ? KeyEvent.KEYCODE_DPAD_CENTER
				: raw == KeyEvent.KEYCODE_BUTTON_B ? KeyEvent.KEYCODE_BACK : ev.getKeyCode();
		// The copy is marked as keyboard-sourced and keeps timing, action and repeat count, so
		// focus handling treats it like an ordinary key press or release.
		return nav == ev.getKeyCode() ? ev : new KeyEvent(ev.getDownTime(), ev.getEventTime(),
				ev.getAction(), nav, ev.getRepeatCount(), ev.getMetaState(),
				ev.getDeviceId(), ev.getScanCode(), ev.getFlags(), InputDevice.SOURCE_KEYBOARD);
	}

	public static boolean dialogKey(Activity context, Dialog dialog, KeyEvent ev) {
		if (!KeyEvent.isGamepadButton(ev.getKeyCode()))
			return false;
		int raw = key(context, ev);
		// Both down and up are consumed, but the dialog closes only on up, so the release cannot
		// reach whatever window is focused after the dismiss.
		if (raw == KeyEvent.KEYCODE_BUTTON_B || raw == KeyEvent.KEYCODE_BUTTON_START
				|| raw == KeyEvent.KEYCODE_BUTTON_MODE) {
			if (ev.getAction() == KeyEvent.ACTION_UP)
				dialog.dismiss();
			return true;
		}
		if (raw != KeyEvent.KEYCODE_BUTTON_A)
			return false;
		KeyEvent central = new KeyEvent(ev.getDownTime(), ev.getEventTime(), ev.getAction(), KeyEvent.KEYCODE_DPAD_CENTER,
				ev.getRepeatCount(), ev.getMetaState(), ev.getDeviceId(), ev.getScanCode(),
				ev.getFlags(), InputDevice.SOURCE_KEYBOARD);
		// The event goes straight to the window's view hierarchy and skips the dialog's key
		// listener, so this method is not called again for the synthetic event.
		dialog.getWindow().superDispatchKeyEvent(central);
		return true;
	}

	private static SharedPreferences prefs(Context c, InputDevice d) {
		// Example: vendor 12, product 34 gives a file named "controller_12_34_" plus the name's
		// hash code, so pads with equal ids but different names keep separate settings; a null
		// device shares "controller_generic".
		String id = d == null ? "generic" : d.getVendorId() + "_" + d.getProductId() + "_" + d.getName().hashCode();
		return c.getSharedPreferences("controller_" + id, Context.MODE_PRIVATE);
	}

	public static int profile(Context c, InputDevice d) {
		// A stored 0 means automatic detection; any nonzero stored value wins. The values follow
		// the order of the profile list in device(), and only 2 changes the result of key().
		int p = prefs(c, d).getInt("profile", 0);
		if (p != 0)
			return p;
		if (d != null && (d.getVendorId() == 1406 || d.getName().toLowerCase(Locale.ROOT).contains("nintendo")))
			return 2;
		if (d != null && d.getVendorId() == 1356)
			return 3;
		return 1;
	}

	public static int key(Context c, KeyEvent ev) {
		int k = ev.getKeyCode();
		InputDevice d = ev.getDevice();
		// BACK and HOME are never remapped, so system navigation keeps working even with a bad
		// mapping.
		if (k == KeyEvent.KEYCODE_BACK || k == KeyEvent.KEYCODE_HOME)
			return k;
		SharedPreferences p = prefs(c, d);
		// An explicit mapping is stored under the raw code and holds the target code, and it takes
		// precedence over the profile swap below.
		if (p.contains("button_" + k))
			return p.getInt("button_" + k, k);
		// Profile 2 swaps A with B and X with Y; for example, raw BUTTON_X returns BUTTON_Y.
		if (profile(c, d) == 2) {
			if (k == KeyEvent.KEYCODE_BUTTON_A)
				return KeyEvent.KEYCODE_BUTTON_B;
			if (k == KeyEvent.KEYCODE_BUTTON_B)
				return KeyEvent.KEYCODE_BUTTON_A;
			if (k == KeyEvent.KEYCODE_BUTTON_X)
				return KeyEvent.KEYCODE_BUTTON_Y;
			if (k == KeyEvent.KEYCODE_BUTTON_Y)
				return KeyEvent.KEYCODE_BUTTON_X;
		}
		return k;
	}

	/**
	 * True only when the joystick range goes below zero, meaning the axis centres like a stick
	 * rather than starting at rest at 0 like a trigger; axes() and axesDialog() use it to choose
	 * Z/RZ or RX/RY as the right-stick default.
	 */
	private static boolean signedAxis(InputDevice d, int a) {
		InputDevice.MotionRange r = d == null ? null
				: d.getMotionRange(a, InputDevice.SOURCE_JOYSTICK);
		return r != null && r.getMin() < 0f;
	}

	/**
	 * Returns four values (move x, move y, look x, look y), each in -1..1. A role whose chosen
	 * axis has no usable range for the event's source stays 0.
	 */
	public static float[] axes(Context c, MotionEvent ev) {
		InputDevice d = ev.getDevice();
		SharedPreferences p = prefs(c, d);
		int[] defaults = {MotionEvent.AXIS_X, MotionEvent.AXIS_Y, signedAxis(d, MotionEvent.AXIS_Z) ? MotionEvent.AXIS_Z : MotionEvent.AXIS_RX,
				signedAxis(d, MotionEvent.AXIS_RZ) ? MotionEvent.AXIS_RZ : MotionEvent.AXIS_RY};
		// The dead zone is stored as a whole percent, with 18 as the default, so it becomes 0.18
		// here.
		float dead = p.getInt("deadzone", 18) / 100f;
		float[] values = new float[4];
		for (int i = 0; i < 4; i++) {
			int axis = p.getInt("axis_" + i, defaults[i]);
			InputDevice.MotionRange r = d == null ? null : d.getMotionRange(axis, ev.getSource());
			// A zero or negative span would divide by zero below.
			if (r == null || r.getMax() - r.getMin() <= 0f)
				continue;
			// The raw value is centred on the middle of its range and scaled by half the span.
			// Example: range 0..255 and raw 200 give mid 127.5, half 127.5, v ≈ 0.569.
			float mid = (r.getMax() + r.getMin()) * 0.5f, half = (r.getMax() - r.getMin()) * 0.5f;
			float v = Math.max(-1f, Math.min(1f, (ev.getAxisValue(axis) - mid) / half));
			// Values past the dead zone are rescaled so the output starts at 0 at the dead-zone
			// edge and still reaches 1 at full tilt. Continuing the example with dead 0.18: (0.569
			// - 0.18) / 0.82 ≈ 0.474.
			if (Math.abs(v) <= dead)
				v = 0f;
			else
				v = Math.copySign((Math.abs(v) - dead) / (1f - dead), v);
			if (p.getBoolean("invert_" + i, false))
				v = -v;
			values[i] = v;
		}
		return values;
	}

	/**
	 * The index is clamped to 0..2, so a lang value of 5 picks the third string and -1 picks the
	 * first.
	 */
	private static String tr(int s, String uk, String ru, String en) {
		return new String[] {uk, ru, en}[Math.max(0, Math.min(2, s))];
	}

	public static void show(Activity activity, int lang, Runnable done) {
		List<InputDevice> pads = new ArrayList<>();
		List<String> names = new ArrayList<>();
		for (int id : InputDevice.getDeviceIds()) {
			InputDevice d = InputDevice.getDevice(id);
			if (d == null) continue;
			// A device is listed if it is a joystick that reports an X axis, or a gamepad with a
			// nonzero vendor id.
			if (((d.getSources() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
					&& d.getMotionRange(MotionEvent.AXIS_X) != null)
					|| ((d.getSources() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
					&& d.getVendorId() != 0)) {
				pads.add(d);
				names.add(d.getName());
			}
		}
		if (pads.isEmpty()) {
			builder(activity, lang).setMessage(tr(lang, "Підключіть геймпад USB або Bluetooth.", "Подключите геймпад USB или Bluetooth.", "Connect a USB or Bluetooth gamepad."))
					.setPositiveButton("OK", null).setOnDismissListener((DialogInterface i) -> { if (done != null) done.run(); }).show();
			return;
		}
		// Choosing a device hands done on to device(), which runs it later. The flag makes this
		// list run done only when it is closed without a choice. This relies on the item click
		// being recorded before the list's dismiss listener runs.
		boolean[] picked = {false};
		builder(activity, lang).setTitle(tr(lang, "Контролери", "Контроллеры", "Controllers"))
				.setItems(names.toArray(new String[0]), (DialogInterface i, int which) -> { picked[0] = true; device(activity, lang, pads.get(which), done); })
				.setNegativeButton(tr(lang, "Назад", "Назад", "Back"), null)
				.setOnDismissListener((DialogInterface i) -> { if (!picked[0] && done != null) done.run(); }).show();
	}

	private static void device(Activity activity, int lang, InputDevice d, Runnable done) {
		String[] items = {tr(lang, "Профіль", "Профиль", "Profile"), tr(lang, "Призначити кнопки", "Назначить кнопки", "Map buttons"),
				tr(lang, "Осі та мертва зона", "Оси и мёртвая зона", "Axes and dead zone"), tr(lang, "Перевірити ввід", "Проверить ввод", "Test input"),
				tr(lang, "Скинути цей контролер", "Сбросить этот контроллер", "Reset this controller")};
		boolean[] picked = {false};
		// Each sub-dialog calls back when it is dismissed, which rebuilds this menu, so done runs
		// only when the menu itself is left without picking an item.
		Runnable back = () -> device(activity, lang, d, done);
		// The profile chooser stores the checked index directly as "profile". The last item clears
		// this controller's whole file, removing profile, button mappings, axes and dead zone,
		// then reopens the menu.
		builder(activity, lang).setTitle(d.getName()).setItems(items, (DialogInterface i, int which) -> {
			picked[0] = true;
			if (which == 0) builder(activity, lang).setTitle(items[0]).setSingleChoiceItems(new String[]{tr(lang, "Автоматично", "Автоматически", "Automatic"),
					"Xbox 360 / One / Series", "Nintendo (A / B / X / Y)", "PlayStation (Cross / Circle / Square / Triangle)", "Generic Android"},
					prefs(activity, d).getInt("profile", 0), (DialogInterface di, int c) -> { prefs(activity, d).edit().putInt("profile", c).apply(); di.dismiss(); })
					.setPositiveButton("OK", null).setOnDismissListener((DialogInterface di) -> back.run()).show();
			else if (which == 1) buttons(activity, lang, d, back);
			else if (which == 2) axesDialog(activity, lang, d, back);
			else if (which == 3) test(activity, lang, d, back);
			else { prefs(activity, d).edit().clear().apply(); back.run(); }
		}).setNegativeButton(tr(lang, "Готово", "Готово", "Done"), null).setOnDismissListener((DialogInterface i) -> { if (!picked[0] && done != null) done.run(); }).show();
	}

	private static void buttons(Activity activity, int lang, InputDevice d, Runnable back) {
		String[] actions = {tr(lang, "Вогонь", "Огонь", "Fire"), tr(lang, "Дія / двері", "Действие / двери", "Use / open"),
				tr(lang, "Стрибок", "Прыжок", "Jump"), tr(lang, "Присідання (Duke)", "Приседание (Duke)", "Crouch (Duke)"),
				tr(lang, "Попередня зброя", "Предыдущее оружие", "Previous weapon"), tr(lang, "Наступна зброя", "Следующее оружие", "Next weapon"),
				tr(lang, "Мапа", "Карта", "Map"), tr(lang, "Ходьба / біг", "Ходьба / бег", "Walk / run"), tr(lang, "Меню", "Меню", "Menu")};
		// codes[i] is the target for actions[i]; fire maps to BUTTON_A, menu to BUTTON_START, and
		// so on. The two arrays must stay the same length and order.
		int[] codes = {KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_BUTTON_THUMBR,
				KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.KEYCODE_BUTTON_THUMBL,
				KeyEvent.KEYCODE_BUTTON_START};
		boolean[] picked = {false};
		builder(activity, lang).setTitle(tr(lang, "Оберіть дію", "Выберите действие", "Choose an action")).setItems(actions, (DialogInterface m, int a) -> {
			picked[0] = true;
			AlertDialog capture = builder(activity, lang).setTitle(actions[a])
					.setMessage(tr(lang, "Натисніть кнопку на вибраному геймпаді. RT — вогонь, LT — присідання за замовчуванням.", "Нажмите кнопку на выбранном геймпаде. RT — огонь, LT — приседание по умолчанию.", "Press a button on the selected controller. RT fires and LT crouches by default."))
					.setNegativeButton(tr(lang, "Скасувати", "Отмена", "Cancel"), null).create();
			// This listener replaces dialogKey(), so A and B are captured instead of navigating.
			// Keys from other devices and non-gamepad keys fall through to default handling, such
			// as BACK cancelling.
			capture.setOnKeyListener((DialogInterface i, int k, KeyEvent e) -> {
				if (e.getDeviceId() != d.getId() || !KeyEvent.isGamepadButton(k)) return false;
				// The mapping is saved on release, and the down event is consumed too. Example:
				// pressing B while "Fire" is selected stores button_<B's code> = BUTTON_A, so
				// key() then reports A for that button.
				if (e.getAction() == KeyEvent.ACTION_UP) { prefs(activity, d).edit().putInt("button_" + k, codes[a]).apply(); i.dismiss(); }
				return true;
			});
			// Whether the capture was saved or cancelled, the action list is reopened, so several
			// buttons can be mapped in a row.
			capture.setOnDismissListener((DialogInterface i) -> buttons(activity, lang, d, back)); capture.show();
		}).setNegativeButton(tr(lang, "Назад", "Назад", "Back"), null).setOnDismissListener((DialogInterface i) -> { if (!picked[0]) back.run(); }).show();
	}

	private static void axesDialog(Activity activity, int lang, InputDevice d, Runnable back) {
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(30, 10, 30, 10);
		String[] roles = {tr(lang, "Рух ліворуч / праворуч", "Движение влево / вправо", "Move left / right"),
				tr(lang, "Рух вперед / назад", "Движение вперёд / назад", "Move forward / back"),
				tr(lang, "Огляд ліворуч / праворуч", "Обзор влево / вправо", "Look left / right"),
				tr(lang, "Огляд вгору / вниз", "Обзор вверх / вниз", "Look up / down")};
		List<Integer> axes = new ArrayList<>();
		List<String> labels = new ArrayList<>();
		// Only joystick-source ranges are offered, and each axis appears once even if several
		// ranges report it.
		for (InputDevice.MotionRange r : d.getMotionRanges())
			if (r.getSource() == InputDevice.SOURCE_JOYSTICK && !axes.contains(r.getAxis())) {
				axes.add(r.getAxis());
				labels.add(MotionEvent.axisToString(r.getAxis()));
			}
		// With no joystick axes there is nothing to choose, so the device menu comes back at once.
		if (axes.isEmpty()) {
			back.run();
			return;
		}
		SharedPreferences p = prefs(activity, d);
		Spinner[] spinners = new Spinner[4];
		CheckBox[] invert = new CheckBox[4];
		int[] defaults = {MotionEvent.AXIS_X, MotionEvent.AXIS_Y, signedAxis(d, MotionEvent.AXIS_Z) ? MotionEvent.AXIS_Z : MotionEvent.AXIS_RX,
				signedAxis(d, MotionEvent.AXIS_RZ) ? MotionEvent.AXIS_RZ : MotionEvent.AXIS_RY};
		for (int i = 0; i < 4; i++) {
			TextView t = new TextView(activity);
			t.setText(roles[i]);
			root.addView(t);
			LinearLayout row = new LinearLayout(activity);
			Spinner s = spinners[i] = new Spinner(activity);
			s.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, labels));
			// An axis that is stored or default but missing from this device gives indexOf -1,
			// which falls back to the first listed axis.
			s.setSelection(Math.max(0, axes.indexOf(p.getInt("axis_" + i, defaults[i]))));
			row.addView(s, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
			CheckBox c = invert[i] = new CheckBox(activity);
			c.setText(tr(lang, "Інверсія", "Инверсия", "Invert"));
			c.setChecked(p.getBoolean("invert_" + i, false));
			row.addView(c);
			root.addView(row);
		}
		TextView deadText = new TextView(activity);
		SeekBar dead = new SeekBar(activity);
		// progress 0..30 stands for a dead zone of 5..35 percent
		dead.setMax(30);
		// With the default 18, the slider starts at progress 13.
		dead.setProgress(p.getInt("deadzone", 18) - 5);
		deadText.setText(tr(lang, "Мертва зона", "Мёртвая зона", "Dead zone") + ": " + (dead.getProgress() + 5) + "%");
		root.addView(deadText);
		root.addView(dead);
		dead.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override public void onProgressChanged(SeekBar b, int v, boolean u) { deadText.setText(tr(lang, "Мертва зона", "Мёртвая зона", "Dead zone") + ": " + (v + 5) + "%"); }
			@Override public void onStartTrackingTouch(SeekBar b) {} @Override public void onStopTrackingTouch(SeekBar b) {}
		});
		ScrollView scroll = new ScrollView(activity);
		scroll.addView(root);
		builder(activity, lang).setTitle(tr(lang, "Осі контролера", "Оси контроллера", "Controller axes")).setView(scroll)
				.setPositiveButton(tr(lang, "Застосувати", "Применить", "Apply"), (DialogInterface i, int w) -> {
					// All four roles are written together from the spinner positions, so opening
					// and applying once saves the shown defaults explicitly. Pressing Back leaves
					// the file untouched, and both buttons return to the device menu.
					SharedPreferences.Editor e = p.edit().putInt("deadzone", dead.getProgress() + 5);
					for (int j = 0; j < 4; j++)
						e.putInt("axis_" + j, axes.get(spinners[j].getSelectedItemPosition())).putBoolean("invert_" + j, invert[j].isChecked());
					e.apply();
				}).setNegativeButton(tr(lang, "Назад", "Назад", "Back"), null).setOnDismissListener((DialogInterface i) -> back.run()).show();
	}

	private static void test(Activity activity, int lang, InputDevice d, Runnable back) {
		// Joystick motion is handled by overriding this view. It only receives those events while
		// focused, hence the focusable-in-touch-mode setting and the requestFocus() after show().
		TextView status = new TextView(activity) {
			@Override public boolean onGenericMotionEvent(MotionEvent e) {
				if (e.getDeviceId() != d.getId()) return super.onGenericMotionEvent(e);
				float[] a = axes(activity, e);
				// Each trigger shows the larger of two axes, since a pad may report it on either
				// one.
				setText(String.format(Locale.ROOT, "L: %+.2f  %+.2f\nR: %+.2f  %+.2f\nRT: %.2f  LT: %.2f", a[0], a[1], a[2], a[3], Math.max(e.getAxisValue(MotionEvent.AXIS_RTRIGGER), e.getAxisValue(MotionEvent.AXIS_GAS)), Math.max(e.getAxisValue(MotionEvent.AXIS_LTRIGGER), e.getAxisValue(MotionEvent.AXIS_BRAKE))));
				return true;
			}
		};
		status.setPadding(30, 30, 30, 30);
		status.setTextSize(20f);
		status.setFocusableInTouchMode(true);
		status.setText(tr(lang, "Рухайте стіки та натискайте кнопки. Back на пульті — вихід.", "Двигайте стики и нажимайте кнопки. Back на пульте — выход.", "Move sticks and press buttons. Remote Back exits."));
		AlertDialog dialog = builder(activity, lang).setTitle(d.getName()).setView(status)
				.setPositiveButton(tr(lang, "Готово", "Готово", "Done"), null).setOnDismissListener((DialogInterface i) -> back.run()).create();
		// Replacing dialogKey() lets B and START show their raw-to-mapped translation instead of
		// closing the dialog; non-gamepad keys return false, so BACK still closes it.
		dialog.setOnKeyListener((DialogInterface i, int k, KeyEvent e) -> {
			if (e.getDeviceId() != d.getId() || !KeyEvent.isGamepadButton(k)) return false;
			status.setText(KeyEvent.keyCodeToString(k) + " → " + KeyEvent.keyCodeToString(key(activity, e)) + "\n" + (e.getAction() == KeyEvent.ACTION_DOWN ? "DOWN" : "UP"));
			return true;
		});
		dialog.show();
		status.requestFocus();
	}
}
