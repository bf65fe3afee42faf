/*
 * Static helpers that hide or show the soft keyboard through the activity's InputMethodManager;
 * every exception is caught and printed rather than thrown.
 */
package com.telvitor.aima.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class InputMethod
{
	/**
	 * 关闭小键盘
	 * @param activity 当前活动
	 */
	public static void closeInputMethod(Activity activity)
	{
		InputMethodManager imm;
		try
		{
			imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if(imm.isActive())
			{
				// The window token comes from the focused view; with nothing focused, the null
				// focus raises an exception that the catch absorbs, and the keyboard stays as it
				// was.
				imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * 关闭小键盘
	 * @param activity 当前活动
	 * @param myView 浮起小键盘的视图
	 */
	public static void closeInputMethod(Activity activity, View myView)
	{
		InputMethodManager imm;
		try
		{
			imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Flag 0 hides the keyboard however it was shown, unlike the HIDE_NOT_ALWAYS variant
			// above.
			imm.hideSoftInputFromWindow(myView.getWindowToken(), 0);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * 显示小键盘
	 * @param activity 当前活动
	 * @param myView 要显示键盘的视图
	 */
	public static void showInputMethod(Activity activity, View myView)
	{
		InputMethodManager imm;
		try
		{
			imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			// SHOW_FORCED keeps the keyboard up until it is hidden explicitly; the HIDE_NOT_ALWAYS
			// overload above will not close it.
			imm.showSoftInput(myView, InputMethodManager.SHOW_FORCED);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
