package com.dalvirel.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Shows and hides the soft keyboard.
 */
public class UiUtils {

	// Hides the keyboard from the focused view, or from the window when nothing has focus.
	public static void disableSoftKeyboard(Activity activity) {
		View view = activity.getCurrentFocus();
		if (view == null) {
			// The decor view belongs to the same window, so its token still hides the keyboard.
			view = activity.getWindow().getDecorView();
		}
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Flag 0 hides the keyboard however it was shown.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void enableSoftKeyboard(Activity activity, EditText editText) {
		// showSoftInput acts only on the view that has focus, so focus comes first.
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_IMPLICIT lets the system decline, for example when a hardware keyboard is attached.
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}
}
