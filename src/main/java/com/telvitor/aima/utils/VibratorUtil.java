package com.telvitor.aima.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;

public class VibratorUtil {

	/**
	 * Vibrates with pattern (off and on times in ms); isRepeat repeats it from the start until
	 * cancelled, otherwise it plays once.
	 */
	public static void Vibrate(Activity activity, long[] pattern, boolean isRepeat) {
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(pattern, isRepeat ? 0 : -1);
	}
}
