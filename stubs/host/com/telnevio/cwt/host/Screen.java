/*
 * Keeps the back stack as a list of Robolectric activity controllers: start() builds and sets up
 * each Activity, and settle() alternates idling the main looper with real 20 ms sleeps so
 * background threads can post back. Each pass calls followActivities() to build what the app
 * started and to destroy finished Activities, handing their results on. Views are sought and
 * printed from the topmost popup, then dialog, then Activity.
 */
package com.telnevio.cwt.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.stargis.android.gps.LabeledItem;
import com.stargis.android.gps.LabeledItemsOverlay;
import com.telnevio.cwt.gis.GPSClientSettings;
import com.telnevio.cwt.gis.GPSLoginActivity;

import org.mapsforge.android.maps.GeoPoint;
import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The host's part of the start (it stands in for what Android does for the app): it prepares the
 * device as a user would (server address typed in Settings, permissions granted, an IMEI and a GPS
 * position), launches the launcher Activity, starts the Activities the app asks for and hands their
 * results back, runs the main looper while background threads work, and prints the screen.
 * Used by {@link HostSession} (typed commands) and by the tests.
 */
public class Screen {
	/** the position the device's GPS reports: Fuzhou */
	public static final double DEVICE_LONGITUDE = 119.2965;
	public static final double DEVICE_LATITUDE = 26.0745;

	static class Entry {
		ActivityController<? extends Activity> controller;
		Activity activity;
		Activity caller;
		int requestCode;
	}

	private final List<Entry> mStack = new ArrayList<Entry>();
	private int mToastsSeen = 0;
	private final List<String> mToastTexts = new ArrayList<String>();

	/** Points the app at the server and prepares the device. */
	public Screen(String serverAddress) {
		Application app = RuntimeEnvironment.getApplication();
		new GPSClientSettings(app).setServerIP(serverAddress);
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.VIBRATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLongitude(DEVICE_LONGITUDE);
		location.setLatitude(DEVICE_LATITUDE);
		location.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
		shadowOf(lm).simulateLocation(location);
	}

	/** Starts the app from its launcher. */
	public Activity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		return start(GPSLoginActivity.class, intent, null, -1);
	}

	/** What the system does for an Activity that the host starts. */
	public Activity start(Class<? extends Activity> cls, Intent intent, Activity caller, int requestCode) {
		intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), cls));
		Activity top = top();
		// Android pauses the old top, creates and resumes the new Activity, and only then stops
		// the old one; here the old top is paused and stopped before the new one is built.
		if (top != null && !top.isFinishing()) {
			controllerOf(top).pause().stop();
		}
		Entry entry = new Entry();
		entry.controller = Robolectric.buildActivity(cls, intent);
		entry.activity = entry.controller.get();
		entry.caller = caller;
		entry.requestCode = requestCode;
		mStack.add(entry);
		entry.controller.setup();
		settle(200);
		return entry.activity;
	}

	public Activity top() {
		return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).activity;
	}

	private ActivityController<? extends Activity> controllerOf(Activity activity) {
		for (Entry e : mStack) {
			if (e.activity == activity) {
				return e.controller;
			}
		}
		return null;
	}

	/** Runs the main looper for about the given real time, while background threads and timers work. */
	public void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			ShadowLooper.idleMainLooper();
			noteToasts();
			followActivities();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
			shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
		} while (System.currentTimeMillis() < end);
		ShadowLooper.idleMainLooper();
		followActivities();
	}

	/** Builds the Activities the app has started and closes the finished ones, handing results back. */
	private void followActivities() {
		IntentForResult started;
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult()) != null) {
			Intent intent = started.intent;
			Class<? extends Activity> cls = appActivity(intent);
			// An intent without an explicit component is only printed, where Android would resolve
			// it through intent filters; so is one naming a class that cannot be loaded.
			if (cls == null) {
				System.out.println("(the system is asked for: " + intent + ")");
				continue;
			}
			start(cls, intent, top(), started.requestCode);
		}
		for (int i = mStack.size() - 1; i >= 0; i--) {
			Entry e = mStack.get(i);
			if (!e.activity.isFinishing()) {
				continue;
			}
			boolean wasTop = i == mStack.size() - 1;
			mStack.remove(i);
			if (wasTop) {
				e.controller.pause();
			}
			e.controller.stop().destroy();
			// A result reaches the caller only while the caller is still on the host's stack and
			// the request code is zero or more, as with startActivityForResult on Android.
			if (e.caller != null && e.requestCode >= 0 && controllerOf(e.caller) != null) {
				shadowOf(e.caller).receiveResult(e.controller.getIntent(), shadowOf(e.activity).getResultCode(),
						shadowOf(e.activity).getResultIntent());
			} else if (e.requestCode < 0 && shadowOf(e.activity).getResultIntent() != null) {
				// an Activity the host started hands its result to the host
				System.out.println("(result to the host: " + shadowOf(e.activity).getResultCode() + " "
						+ shadowOf(e.activity).getResultIntent().getExtras() + ")");
			}
			if (wasTop && !mStack.isEmpty()) {
				Activity next = top();
				if (!next.isFinishing()) {
					controllerOf(next).restart().resume();
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> appActivity(Intent intent) {
		if (intent.getComponent() == null) {
			return null;
		}
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	// ---- the top window: a showing popup, else a showing dialog, else the Activity ----

	public PopupWindow popup() {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return popup != null && popup.isShowing() && popup.getContentView() != null
				&& onTop(popup.getContentView().getContext()) ? popup : null;
	}

	public Dialog dialog() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (dialogs.get(i).isShowing() && onTop(dialogs.get(i).getContext())) {
				return dialogs.get(i);
			}
		}
		return null;
	}

	/** A window of an Activity under the top one is hidden with that Activity's windows. */
	private boolean onTop(Context owner) {
		while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
			owner = ((ContextWrapper) owner).getBaseContext();
		}
		return !(owner instanceof Activity) || owner == top();
	}

	private List<View> roots() {
		List<View> roots = new ArrayList<View>();
		PopupWindow popup = popup();
		if (popup != null) {
			roots.add(popup.getContentView());
		}
		Dialog dialog = dialog();
		if (dialog != null) {
			roots.add(dialog.getWindow().getDecorView());
		}
		if (top() != null) {
			roots.add(top().getWindow().getDecorView());
		}
		return roots;
	}

	/** The visible view with the given id name (or a quoted text), searched from the top window down. */
	public View view(String name) {
		String[] inRow = name.split(":");
		if (inRow.length == 3 && !name.startsWith("\"")) {
			// LIST:N:ID: the view ID in row N of the list, as its adapter makes the row
			AdapterView<?> list = (AdapterView<?>) view(inRow[0]);
			View row = find(list.getAdapter().getView(Integer.parseInt(inRow[1]), null, list), inRow[2]);
			if (row != null) {
				return row;
			}
		}
		for (View root : roots()) {
			View v = find(root, name);
			if (v != null) {
				return v;
			}
		}
		throw new IllegalArgumentException("no view " + name);
	}

	private View find(View v, String name) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (name.startsWith("\"")) {
			String text = name.replace("\"", "");
			if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
				return v;
			}
		} else if (name.equals(idName(v)) || (name.equals("map") && v instanceof MapView)) {
			return v;
		}
		if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View found = find(g.getChildAt(i), name);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static String idName(View v) {
		if (v.getId() == View.NO_ID || v.getId() <= 0) {
			return null;
		}
		try {
			return v.getResources().getResourceEntryName(v.getId());
		} catch (RuntimeException e) {
			return null;
		}
	}

	// ---- commands ----

	public void click(String name) {
		View v = view(name);
		if (!v.performClick()) {
			v.callOnClick();
		}
		settle(300);
	}

	public void type(String name, String text) {
		((TextView) view(name)).setText(text);
		settle(50);
	}

	public void item(String name, int row) {
		AdapterView<?> list = (AdapterView<?>) view(name);
		View rowView = list.getAdapter().getView(row, null, list);
		list.performItemClick(rowView, row, list.getAdapter().getItemId(row));
		settle(300);
	}

	public void check(String name) {
		((CompoundButton) view(name)).performClick();
		settle(300);
	}

	public void seek(String name, int progress) {
		SeekBar bar = (SeekBar) view(name);
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		if (listener != null) {
			listener.onStartTrackingTouch(bar);
		}
		bar.setProgress(progress);
		if (listener != null) {
			// setProgress from code reports fromUser as false; this extra call with true, between
			// start and stop tracking, is what a finger drag gives the listener.
			listener.onProgressChanged(bar, progress, true);
			listener.onStopTrackingTouch(bar);
		}
		settle(300);
	}

	public void menu(String name) {
		int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id",
				RuntimeEnvironment.getApplication().getPackageName());
		shadowOf(top()).clickMenuItem(id);
		settle(300);
	}

	public void back() {
		PopupWindow popup = popup();
		Dialog dialog = dialog();
		if (popup != null) {
			popup.dismiss();
		} else if (dialog != null) {
			dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		} else {
			Activity activity = top();
			boolean finishing = activity.isFinishing();
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			if (!finishing && activity.isFinishing()) {
				// Robolectric's onBackPressed finishes the Activity itself; Android calls the Activity's own finish()
				shadowOf(activity).resetIsFinishing();
				activity.finish();
			}
		}
		settle(300);
	}

	/** A tap (or a long press) at X,Y of the view, as a finger gives it. */
	public void touch(String name, float x, float y, boolean longPress) {
		View v = view(name);
		long down = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		if (longPress) {
			// A second of looper time is longer than Android's default long-press timeout, so the
			// view's long-press callback runs before the up event.
			shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		}
		v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		settle(300);
	}

	public Activity startActivity(String className, Intent intent) throws ClassNotFoundException {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(className.contains(".")
				? className : "com.telnevio.cwt.gis." + className);
		return start(cls, intent, top(), -1);
	}

	// ---- what the screen shows ----

	public String show() {
		StringBuilder out = new StringBuilder();
		if (top() == null) {
			return "(the app has closed)\n";
		}
		out.append("activity: ").append(top().getClass().getSimpleName()).append('\n');
		PopupWindow popup = popup();
		Dialog dialog = dialog();
		if (popup != null) {
			out.append("popup:\n");
			print(popup.getContentView(), out);
		}
		if (dialog != null) {
			Class<?> cls = dialog.getClass().isAnonymousClass() ? dialog.getClass().getSuperclass() : dialog.getClass();
			out.append("dialog: ").append(cls.getSimpleName());
			CharSequence title = shadowOf(dialog).getTitle();
			out.append(title != null && title.length() > 0 ? " \"" + title + "\"" : "").append('\n');
			print(dialog.getWindow().getDecorView(), out);
		}
		if (popup != null || dialog != null) {
			out.append("under it:\n");
		}
		print(top().getWindow().getDecorView(), out);
		for (String toast : toasts()) {
			out.append("toast: ").append(toast).append('\n');
		}
		return out.toString();
	}

	/** The texts of the toasts shown since the last look. */
	public List<String> toasts() {
		noteToasts();
		List<String> texts = new ArrayList<String>(mToastTexts);
		mToastTexts.clear();
		return texts;
	}

	private void noteToasts() {
		int shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size();
		if (shown > mToastsSeen) {
			// Only the newest toast's text is kept, so when several toasts appear between two
			// looks, the earlier ones are not recorded.
			mToastTexts.add(ShadowToast.getTextOfLatestToast());
			mToastsSeen = shown;
		}
	}

	private void print(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = idName(v);
		String line = null;
		if (v instanceof MapView) {
			line = describeMap((MapView) v);
		} else if (v instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v;
			StringBuilder rows = new StringBuilder();
			int n = list.getAdapter() == null ? 0 : list.getAdapter().getCount();
			for (int i = 0; i < n; i++) {
				rows.append("\n    row ").append(i).append(": ").append(texts(list.getAdapter().getView(i, null, list)).trim());
			}
			line = v.getClass().getSimpleName() + " rows=" + n + rows;
		} else if (v instanceof TextView) {
			TextView tv = (TextView) v;
			line = v.getClass().getSimpleName() + " \"" + tv.getText() + "\"";
			if (tv.getHint() != null && tv.getText().length() == 0) {
				line += " hint=\"" + tv.getHint() + "\"";
			}
			if (v instanceof CompoundButton) {
				line += ((CompoundButton) v).isChecked() ? " [x]" : " [ ]";
			}
		} else if (v instanceof SeekBar) {
			line = "SeekBar " + ((SeekBar) v).getProgress() + "/" + ((SeekBar) v).getMax();
		} else if (id != null && !(v instanceof ViewGroup)) {
			line = v.getClass().getSimpleName();
		}
		if (line != null && (id != null || v instanceof TextView || v instanceof MapView)) {
			out.append("  ").append(id != null ? "[" + id + "] " : "").append(line);
			if (!v.isEnabled()) {
				out.append(" (disabled)");
			}
			out.append('\n');
		}
		if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				print(g.getChildAt(i), out);
			}
		}
	}

	private static String texts(View v) {
		if (v instanceof TextView) {
			return ((TextView) v).getText() + " ";
		}
		StringBuilder s = new StringBuilder();
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				s.append(texts(g.getChildAt(i)));
			}
		}
		return s.toString();
	}

	private static String describeMap(MapView map) {
		StringBuilder s = new StringBuilder(map.getClass().getSimpleName());
		GeoPoint center = map.getMapCenter();
		if (center != null) {
			s.append(String.format(" centre=%.5f,%.5f", center.getLongitude(), center.getLatitude()));
		}
		s.append(" zoom=").append(map.getZoomLevel());
		for (int i = 0; i < map.getOverlays().size(); i++) {
			Overlay overlay = map.getOverlays().get(i);
			if (overlay instanceof LabeledItemsOverlay) {
				for (LabeledItem item : ((LabeledItemsOverlay) overlay).getItems()) {
					android.graphics.Point px = map.getProjection().toPixels(item.getPoint(), null);
					s.append(String.format("\n    %s \"%s\" at %.5f,%.5f (px %d,%d)", item.getClass().getSimpleName(),
							item.getTitle(), item.getPoint().getLongitude(), item.getPoint().getLatitude(), px.x, px.y));
				}
			}
		}
		return s.toString();
	}
}
