/*
 * Derives keyboard size from DisplayUtils' screen size: full width, and height width×0.672 in
 * portrait or half the screen height otherwise.
 */
package com.lorvatix.mobile.utils;

import android.content.Context;
import android.content.res.Configuration;

public class ScreenUtils {
	// 键盘的宽与高之比
	private final static float KeyboardWHproportion = 0.672f;

	// 获取键盘的宽高
	public static int[] getKeyBoardWH(Context context) {
		int[] ints = ScreenUtils.getscreenWH(context);
		// e.g. a portrait width of 1080 gives height 725, which is 725.76 truncated.
		return new int[] {
				ints[0],
				context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 
						(int) (ints[0] * KeyboardWHproportion) : ints[1]/2
		};
	}

	// 获取手机的宽度和高度
	public static int[] getscreenWH(Context context) {
		int[] ints = new int[2];
		ints[0] = DisplayUtils.getScreenWidth(context);
		ints[1] = DisplayUtils.getScreenHeight(context);

		return ints;
	}
}
