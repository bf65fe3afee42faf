package com.telvitor.aima.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows toasts through one kept Toast, so repeated taps replace the text instead of queueing
 * toasts.
 */
public class ToastNoRepeatUtil {

	private static Toast mToast;

	public static void show(Context context, String text, int duration) {
		if (mToast == null) {
			mToast = Toast.makeText(context.getApplicationContext(), text, duration);
		} else {
			mToast.setText(text);
			mToast.setDuration(duration);
		}
		mToast.show();
	}
}
