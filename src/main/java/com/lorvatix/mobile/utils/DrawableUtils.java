/*
 * Builds Drawables: a pressed/default selector, plain and rounded colour drawables, and bitmaps
 * decoded from Base64 text. The sized decoding path reads the image bounds first and picks an
 * inSampleSize before decoding pixels. That size is a power of two up to 8, and a multiple of 8
 * above that.
 */
package com.lorvatix.mobile.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Base64;
import android.util.StateSet;

public class DrawableUtils {

	public static Drawable makeSelectorDrawable(Drawable press,
			Drawable defaultDra) {
		StateListDrawable background = new StateListDrawable();
		// Pressed must be added before WILD_CARD, because StateListDrawable uses the first
		// matching entry and the wildcard matches every state.
		background.addState(new int[] { android.R.attr.state_pressed }, press);
		background.addState(StateSet.WILD_CARD, defaultDra);
		return background;
	}

	public static Drawable makeColorDrawable(int color) {
		return new ColorDrawable(color);
	}

	public static Drawable makeShapeDrawable(int color, int corner) {

		return new KeyColorDrawable(color);
	}

	public static Drawable getDrawablefromBase64Data(String data) {
		return new BitmapDrawable(getBitmapfromBase64Data(data));
	}

	public static Bitmap getBitmapfromBase64Data(String data) {
		// Base64.decode throws IllegalArgumentException on malformed text, and decodeByteArray
		// returns null when the bytes are not a decodable image.
		byte[] decode = Base64.decode(data, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(decode, 0, decode.length);
	}
	
	public static Drawable getDrawablefromBase64Data(String data,int reqWidth, int reqHeight) {
		return new BitmapDrawable(getBitmapfromBase64Data(data,reqWidth,  reqHeight));
	}

	public static Bitmap getBitmapfromBase64Data(String data,int reqWidth, int reqHeight) {
		byte[] decode = Base64.decode(data, Base64.DEFAULT);
		// 设置为true只是读取图片宽高到options中
		final BitmapFactory.Options option = new BitmapFactory.Options();
		option.inJustDecodeBounds = true;
		// 此时返回的bitmap为null，但是此时在options中已经把图片的宽高存入
		BitmapFactory.decodeByteArray(decode, 0, decode.length, option);
		// 计算缩放比例(由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可)
		option.inSampleSize = calculateInSampleSize(option, reqWidth, reqHeight);
		// 当inJustDecodeBounds设为false时BitmapFactory.decodeByteArray会将图片读入内存中
		option.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(decode, 0, decode.length, option);
	}
	
	/**
	 * 计算图片的缩放值
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// 原图片的高、宽
		final int imgHeight = options.outHeight;
		final int imgWidth = options.outWidth;
		int scaleSize = 1;
		// Nothing is scaled unless the image exceeds the request on at least one side. The ratio
		// then comes from the shorter side: height when wider than tall, else width. reqWidth and
		// reqHeight must be positive.
		if (imgHeight > reqHeight || imgWidth > reqWidth) {
			if (imgWidth > imgHeight) {
				// e.g. 3000x2000 into 300x200: round(2000/200) = 10, which is above 8 and becomes
				// (10+7)/8*8 = 16.
				scaleSize = Math.round((float) imgHeight / (float) reqHeight);
			} else {
				scaleSize = Math.round((float) imgWidth / (float) reqWidth);
			}
		}

		// 不超过8时取不小于缩放比例的2的幂，否则向上取8的倍数
		if (scaleSize <= 8) {
			// e.g. ratio 3 becomes 4 and 5 becomes 8. A rounded ratio of 0, as 1000x100 into
			// 300x300 gives, leaves 1.
			int normalizeScale = 1;
			while (normalizeScale < scaleSize) {
				normalizeScale <<= 1;// 左移一位,相当于乘以2(即:变为原来的二分之一,和缩放的二次幂吻合)
			}
			scaleSize = normalizeScale;
		} else {
			scaleSize = (scaleSize + 7) / 8 * 8;
		}
		return scaleSize;
	}

	/**
	 * Keeps ColorDrawable's colour but draws it as an anti-aliased rounded rectangle with 16px
	 * corner radii over the bounds. mPaint receives its colour only in the constructor.
	 */
	static class KeyColorDrawable extends ColorDrawable {
		private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		public KeyColorDrawable(int color) {
			super(color);
			mPaint.setColor(color);
		}

		@Override
		public void draw(Canvas canvas) {
			canvas.drawRoundRect(new RectF(getBounds()), 16, 16, mPaint);
		}
	}
}
