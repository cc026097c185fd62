/*
 * Owns the three floating HUD windows (the dot, its sleep marker and the detail panel) as static
 * view and params pairs, and adds or removes them on the system WindowManager. A window counts as
 * showing only while its static view field is non-null. The create methods do nothing if that view
 * already exists, and the remove methods clear the field after removeView. The detail and sleep
 * windows are placed from the dot's current LayoutParams, with the detail window falling back to
 * the sleep view's params. Each window uses TYPE_PHONE with top-left gravity, so x and y are
 * offsets from the screen's top-left corner.
 */
package com.tortatix.myscreen.window;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.tortatix.myscreen.window.RecorderHudDetailView.DIRECTION;

public class RecorderWindowManager {
	private static RecorderHudView recorderHudView;
	/**
	 * Fetched from the first context passed in and reused for every later call.
	 */
	private static WindowManager mWindowManager; // 窗口管理对象

	/**
	 * Built once and kept after the dot is removed, so a re-created dot is added with this same
	 * object rather than reset to its starting spot.
	 */
	private static android.view.WindowManager.LayoutParams arcHudWindowParams; // 圆点

	private static RecorderHudDetailView recorderHudDetailView;
	/**
	 * Replaced with a new object each time the panel opens.
	 */
	private static android.view.WindowManager.LayoutParams hudDetailWindowParams; // 详情
	
	private static RecorderHudSleepView recorderHudSleepView;
	private static android.view.WindowManager.LayoutParams arcHudSleepWindowParams;
	
	public static RecorderHudView getRecorderHudView() {
		return recorderHudView;
	}

	public static RecorderHudDetailView getRecorderHudDetailView() {
		return recorderHudDetailView;
	}

	public static RecorderHudSleepView getRecorderHudSleepView() {
		return recorderHudSleepView;
	}

	public static void createRecorderHudWindow(Context context) {
		WindowManager windowManager = getWindowManager(context);
		// Read on every call but only used the first time the params are built, placing the dot at
		// the left edge, half-way down the screen.
		int screenHeight = windowManager.getDefaultDisplay().getHeight();

		if (recorderHudView == null) {
			recorderHudView = new RecorderHudView(context);
			if (arcHudWindowParams == null) {
				arcHudWindowParams = new LayoutParams();
				arcHudWindowParams.type = LayoutParams.TYPE_PHONE;
				arcHudWindowParams.format = PixelFormat.RGBA_8888;
				// NOT_FOCUSABLE leaves key input with the app behind, and NOT_TOUCH_MODAL passes
				// touches outside this window through to the windows beneath it.
				arcHudWindowParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL;
				arcHudWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
				arcHudWindowParams.x = 0;
				arcHudWindowParams.y = screenHeight / 2;
				arcHudWindowParams.width = RecorderHudView.viewWidth;
				arcHudWindowParams.height = RecorderHudView.viewHeight;
			}
			recorderHudView.setParams(arcHudWindowParams);
			windowManager.addView(recorderHudView, arcHudWindowParams);
		}
	}

	public static void createRecorderDetailWindow(Context context) {
		WindowManager windowManager = getWindowManager(context);
		int screenWidth = windowManager.getDefaultDisplay().getWidth();
		if (recorderHudDetailView == null) {
			recorderHudDetailView = new RecorderHudDetailView(context);
			
			hudDetailWindowParams = new LayoutParams();
			
			// Falls back to the sleep view when the dot has already been removed; this relies on
			// one of the two existing.
			LayoutParams hudParams = recorderHudView == null ? recorderHudSleepView.getParams() : recorderHudView.getParams();
			
			int x = hudParams.x;
			int y = hudParams.y;

			// Example: on a 1080-wide screen a dot at x 900 is past 540, so RIGHT; with a 600-wide
			// panel and a 100-wide dot, x = 900 - 600 + 100 = 400, putting both right edges at
			// 1000.
			if (x <= screenWidth / 2) {
				recorderHudDetailView.setOrientation(DIRECTION.LEFT);
				hudDetailWindowParams.x = hudParams.x;
				hudDetailWindowParams.y = hudParams.y;
			} else {
				recorderHudDetailView.setOrientation(DIRECTION.RIGHT);
				hudDetailWindowParams.x = hudParams.x
						- RecorderHudDetailView.viewWidth + RecorderHudView.viewWidth;
				hudDetailWindowParams.y = hudParams.y;
			}

			hudDetailWindowParams.type = LayoutParams.TYPE_PHONE;
			hudDetailWindowParams.format = PixelFormat.RGBA_8888;
			hudDetailWindowParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL;
			hudDetailWindowParams.gravity = Gravity.LEFT | Gravity.TOP;

			// These static sizes were just set by the RecorderHudDetailView constructor above.
			hudDetailWindowParams.width = RecorderHudDetailView.viewWidth;
			hudDetailWindowParams.height = RecorderHudDetailView.viewHeight;
			windowManager.addView(recorderHudDetailView,
					hudDetailWindowParams);
		}
	}
	
	public static void createRecorderHudSleepWindow(Context context) {
		WindowManager windowManager = getWindowManager(context);
		int screenWidth = windowManager.getDefaultDisplay().getWidth();

		if (recorderHudSleepView == null) {
			recorderHudSleepView = new RecorderHudSleepView(context);
			arcHudSleepWindowParams = new LayoutParams();
			// Requires the dot to exist; RecorderHudHelper.sleep checks this before calling.
			LayoutParams hudParams = recorderHudView.getParams();
			
			int x = hudParams.x;
			int y = hudParams.y;

			// Both branches keep the dot's x and y as they are; only the orientation passed to the
			// sleep view differs.
			if (x <= screenWidth / 2) {
				recorderHudSleepView.setOrientation(DIRECTION.LEFT);
				arcHudSleepWindowParams.x = x;
				arcHudSleepWindowParams.y = y;
			} else {
				recorderHudSleepView.setOrientation(DIRECTION.RIGHT);
				arcHudSleepWindowParams.x = x;
				arcHudSleepWindowParams.y = y;
			}

			arcHudSleepWindowParams.type = LayoutParams.TYPE_PHONE;
			arcHudSleepWindowParams.format = PixelFormat.RGBA_8888;
			arcHudSleepWindowParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL;
			arcHudSleepWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
			arcHudSleepWindowParams.width = RecorderHudSleepView.viewWidth;
			arcHudSleepWindowParams.height = RecorderHudSleepView.viewHeight;

			// The sleep view keeps this object, so createRecorderDetailWindow can read the
			// position from it after the dot is gone.
			recorderHudSleepView.setParams(arcHudSleepWindowParams);
			windowManager.addView(recorderHudSleepView, arcHudSleepWindowParams);
		}
	}

	public static void removeRecorderHudWindow(Context context) {
		if (recorderHudView != null) {
			WindowManager windowManager = getWindowManager(context);
			windowManager.removeView(recorderHudView);
			// Clearing the field makes isRecorderHudShowing report false and lets
			// createRecorderHudWindow build a new view.
			recorderHudView = null;
		}
	}

	public static void removeRecorderDetailWindow(Context context) {
		if (recorderHudDetailView != null) {
			WindowManager windowManager = getWindowManager(context);
			windowManager.removeView(recorderHudDetailView);
			// Clearing the field lets the next createRecorderDetailWindow build a fresh panel with
			// freshly computed placement.
			recorderHudDetailView = null;
		}
	}
	
	public static void removeRecorderHudSleepWindow(Context context) {
		if (recorderHudSleepView != null) {
			WindowManager windowManager = getWindowManager(context);
			windowManager.removeView(recorderHudSleepView);
			recorderHudSleepView = null;
		}
	}
	
	public static boolean isRecorderHudShowing() {
		return recorderHudView != null;
	}
	
	public static boolean isRecorderDetailShowing() {
		return recorderHudDetailView != null;
	}
	
	public static boolean isRecorderHudSleepShowing() {
		return recorderHudSleepView != null;
	}

	/**
	 * Cached in a static field after the first lookup, so later calls ignore the context they are
	 * given.
	 */
	private static WindowManager getWindowManager(Context context) {
		if (mWindowManager == null) {
			mWindowManager = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
		}
		return mWindowManager;
	}
}
