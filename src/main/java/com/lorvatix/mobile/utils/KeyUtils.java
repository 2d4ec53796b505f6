/*
 * Maps a touch point to a key index for fixed keyboard layouts chosen by FinalKeyboardType. getRow
 * splits the height below heightOffSet into equal bands to give the row. The column comes from
 * getCol or from direct x thresholds, and the index is the sum of the key counts of earlier rows
 * plus the column, with -1 when no key is hit. The NUMBER_KEYBOARD and KEYBOARD1 layouts ignore
 * touches above heightOffSet. The KEYBOARD2 layouts treat the band from 0 to heightOffSet as a
 * strip of two keys at indices 0 and 1, and shift every grid index up by 2.
 */
package com.lorvatix.mobile.utils;

import android.view.MotionEvent;

import com.lorvatix.mobile.sipkeyboard.FinalKeyboardType;

public class KeyUtils {
	/**
	 * Key counts per row of the KEYBOARD1 letter layout. Rows start at indices 0, 10, 19 and 28,
	 * and the last index is 30.
	 */
	private static final int QWERT_KEYBOARD_FIRSTROWKEYNUMBER = 10;
	private static final int QWERT_KEYBOARD_SECONDROWKEYNUMBER = 9;
	private static final int QWERT_KEYBOARD_THIRDROWKEYNUMBER = 9;
	private static final int QWERT_KEYBOARD_FOURTHROWKEYNUMBER = 3;
	// 符号与数字键盘总行数
	private static final int SYMBOL_KEYBOARD_ROWNUM = 4;
	// 数字键盘总行数
	private static final int NUMBER_KEYBOARD_ROWNUM = 4;
	// 字母键盘总行数
	private static final int QWERT_KEYBOARD_ROWNUM = 4;

	// “数字区域”每行键盘数量
	private static final int NUMBER_KEYBOARD_ROWKEYNUM = 3;

	/**
	 * Key counts per row of the KEYBOARD1 symbol layout. Rows start at 0, 10, 20 and 29, and the
	 * last index is 34.
	 */
	private static final int SYMBOL_KEYBOARD_FIRSTROWKEYNUMBER = 10;
	private static final int SYMBOL_KEYBOARD_SECONDROWKEYNUMBER = 10;
	private static final int SYMBOL_KEYBOARD_THIRDROWKEYNUMBER = 9;
	private static final int SYMBOL_KEYBOARD_FOURTHROWKEYNUMBER = 6;

	// 第0行
	private static final int QWERT_KEYBOARD2_ZEROROWKEYNUMBER = 2;
	private static final int SYMBOL_KEYBOARD2_ZEROROWKEYNUMBER = 2;
	private static final int NUMBER_KEYBOARD2_ZEROROWKEYNUM = 2;

	// 第一行
	private static final int QWERT_KEYBOARD2_FIRSTROWKEYNUMBER = 10;
	private static final int SYMBOL_KEYBOARD2_FIRSTROWKEYNUMBER = 10;

	// 第二行
	private static final int QWERT_KEYBOARD2_SECONDROWKEYNUMBER = 10;
	private static final int SYMBOL_KEYBOARD2_SECONDROWKEYNUMBER = 10;

	// 第三行
	private static final int QWERT_KEYBOARD2_THIRDROWKEYNUMBER = 10;
	private static final int SYMBOL_KEYBOARD2_THIRDROWKEYNUMBER = 10;

	// 第四行
	private static final int QWERT_KEYBOARD2_FOURTHROWKEYNUMBER = 9;
	private static final int SYMBOL_KEYBOARD2_FOURTHROWKEYNUMBER = 4;

	/**
	 * Keys per row of the KEYBOARD2 number grid, whose indices begin after the two top-strip keys.
	 */
	private static final int NUMBER_KEYBOARD2_ROWKEYNUM = 3;

	/**
	 * NUMBER_KEYBOARD and COMPLETE_KEYBOARD1_NUMBER share one number grid. A type with no case
	 * returns -1, and a null type makes the enum switch throw NullPointerException.
	 */
	public static int getKeyIndex(MotionEvent event, FinalKeyboardType type,
			int width, int height, int heightOffSet) {
		switch (type) {
		case NUMBER_KEYBOARD:
			return getNumberKeyIndex(event, width, height, heightOffSet);
		case COMPLETE_KEYBOARD1_LETTER:
			return getQwertKeyIndex(event, width, height, heightOffSet);
		case COMPLETE_KEYBOARD1_NUMBER:
			return getNumberKeyIndex(event, width, height, heightOffSet);
		case COMPLETE_KEYBOARD1_SYMBOL:
			return getSymbolKeyIndex(event, width, height, heightOffSet);
		case COMPLETE_KEYBOARD2_NUMBER:
			return getNumberKeyIndex2(event, width, height,
					heightOffSet);
		case COMPLETE_KEYBOARD2_LETTER:
			return getQwertKeyIndex2(event, width, height, heightOffSet);
		case COMPLETE_KEYBOARD2_SYMBOL:
			return getSymbolKeyIndex2(event, width, height,
					heightOffSet);
		}
		return -1;
	}

	private static int getQwertKeyIndex(MotionEvent event, int width,
			int height, int heightOffSet) {

		float y = event.getY();
		// y equal to heightOffSet is not rejected and falls in row 0.
		if (y < heightOffSet)
			return -1;
		int keyWidth = width / QWERT_KEYBOARD_FIRSTROWKEYNUMBER;
		switch (getRow(QWERT_KEYBOARD_ROWNUM, height, event, heightOffSet)) {
		case 0:
			// The clamp keeps the right-edge rounding remainder in key 9: width 1005 gives
			// keyWidth 100, and x=1003 computes column 10, which becomes 9.
			return getCol(keyWidth, 0, width, event) > QWERT_KEYBOARD_FIRSTROWKEYNUMBER - 1 ? QWERT_KEYBOARD_FIRSTROWKEYNUMBER - 1
					: getCol(keyWidth, 0, width, event);
		case 1:
			// Row 1's 9 keys are offset by half a key, so the outer 5% on each side hits no key.
			if (event.getX() < 0.05 * width) {
				return -1;
			}
			if (event.getX() > 0.95 * width) {
				return -1;
			}
			// e.g. width 1080: keyWidth 108 and shift 54, so x=600 gives (600-54)/108 = 5, index
			// 15.
			return QWERT_KEYBOARD_FIRSTROWKEYNUMBER
					+ (getCol(keyWidth, keyWidth / 2, width, event) > QWERT_KEYBOARD_SECONDROWKEYNUMBER - 1 ? QWERT_KEYBOARD_SECONDROWKEYNUMBER - 1
							: getCol(keyWidth, keyWidth / 2, width,
									event));
		case 2:
			// The outer 15% on each side, 1.5 key widths, belongs to row 2's first key (19) and
			// last key (27).
			if (event.getX() < 0.15 * width) {
				return QWERT_KEYBOARD_FIRSTROWKEYNUMBER
						+ QWERT_KEYBOARD_SECONDROWKEYNUMBER;
			}
			if (event.getX() > 0.85 * width) {
				return (QWERT_KEYBOARD_FIRSTROWKEYNUMBER
						+ QWERT_KEYBOARD_SECONDROWKEYNUMBER
						+ QWERT_KEYBOARD_THIRDROWKEYNUMBER - 1);
			}
			// Middle keys start 1.5 key widths in, and the column is capped at 6 and moved past
			// the left key by +1, giving 20..26. e.g. width 1080, x=540: (540-162)/108 = 3, index
			// 23.
			int i = getCol(keyWidth, keyWidth * 3 / 2, width, event);
			return QWERT_KEYBOARD_FIRSTROWKEYNUMBER
					+ QWERT_KEYBOARD_SECONDROWKEYNUMBER
					+ (i > QWERT_KEYBOARD_THIRDROWKEYNUMBER - 3 ? QWERT_KEYBOARD_THIRDROWKEYNUMBER - 3
							: i) + 1;
		case 3:
			// Row 3 has three keys: 2.5 key widths on the left (28), the same on the right (30,
			// written as 10+20), and the middle (29). Width 1080 gives thresholds x<270 and x>810.
			if (event.getX() < keyWidth * 5 / 2) {
				return QWERT_KEYBOARD_FIRSTROWKEYNUMBER
						+ QWERT_KEYBOARD_SECONDROWKEYNUMBER
						+ QWERT_KEYBOARD_THIRDROWKEYNUMBER;
			}
			if (event.getX() > width - keyWidth * 5 / 2) {
				return (QWERT_KEYBOARD_FIRSTROWKEYNUMBER + 20);
			}
			return (QWERT_KEYBOARD_FIRSTROWKEYNUMBER
					+ QWERT_KEYBOARD_SECONDROWKEYNUMBER
					+ QWERT_KEYBOARD_THIRDROWKEYNUMBER + 1);
		default:
			return -1;
		}
	}

	// keyWidth 每个键的宽度 shift 左右两侧的偏移量 width 键盘宽度
	// 触点落在偏移范围之外时返回 -1
	private static int getCol(int keyWidth, int shift, int width,
			MotionEvent event) {
		// The int cast serves only the range check, and the column itself uses the float x. e.g.
		// keyWidth 108, shift 162, x=700: (700-162)/108 = 4.98, truncated to 4.
		int x = (int) event.getX();
		if (x < shift || x > width - shift) {
			return -1;
		}
		return (int) ((event.getX() - shift) / keyWidth);
	}

	private static int getQwertKeyIndex2(MotionEvent event, int width,
			int height, int heightOffSet) {
		int index = -1;
		// y from 0 up to and including heightOffSet is the two-key top strip. Any other y goes to
		// the grid, including negative y, and grid indices start at 2.
		if (event.getY() <= heightOffSet && event.getY() >= 0) {
			index = getTopKeyIndex(event, width, height, heightOffSet);
		} else {
			int firstKeyWidth = width / QWERT_KEYBOARD2_FIRSTROWKEYNUMBER;

			switch (getRow(QWERT_KEYBOARD_ROWNUM, height, event, heightOffSet)) {
			case 0:
				// Rows 0 to 2 each hold 10 equal keys at indices 2..11, 12..21 and 22..31, with
				// the column capped at 9.
				index = QWERT_KEYBOARD2_ZEROROWKEYNUMBER
						+ (getCol(firstKeyWidth, 0, width, event) > QWERT_KEYBOARD2_FIRSTROWKEYNUMBER - 1 ? QWERT_KEYBOARD2_FIRSTROWKEYNUMBER - 1
								: getCol(firstKeyWidth, 0, width, event));
				break;
			case 1:
				index = QWERT_KEYBOARD2_ZEROROWKEYNUMBER
						+ QWERT_KEYBOARD2_FIRSTROWKEYNUMBER
						+ (getCol(firstKeyWidth, 0, width, event) > QWERT_KEYBOARD2_SECONDROWKEYNUMBER - 1 ? QWERT_KEYBOARD2_SECONDROWKEYNUMBER - 1
								: getCol(firstKeyWidth, 0, width, event));
				break;
			case 2:
				index = QWERT_KEYBOARD2_ZEROROWKEYNUMBER
						+ QWERT_KEYBOARD2_FIRSTROWKEYNUMBER
						+ QWERT_KEYBOARD2_SECONDROWKEYNUMBER
						+ (getCol(firstKeyWidth, 0, width, event) > QWERT_KEYBOARD2_THIRDROWKEYNUMBER - 1 ? QWERT_KEYBOARD2_THIRDROWKEYNUMBER - 1
								: getCol(firstKeyWidth, 0, width, event));
				break;
			case 3:
				// 第四行两侧的键各占一个半键宽
				int edgeWidth = firstKeyWidth * 3 / 2;
				// Row 3 holds 9 keys from index 32: left key 32, seven middle keys 33..39 from
				// getCol shifted by edgeWidth, and right key 40. e.g. width 1080: edgeWidth 162,
				// so x=500 gives (500-162)/108 = 3, index 36.
				if (event.getX() < edgeWidth) {
					index = QWERT_KEYBOARD2_ZEROROWKEYNUMBER
							+ QWERT_KEYBOARD2_FIRSTROWKEYNUMBER
							+ QWERT_KEYBOARD2_SECONDROWKEYNUMBER
							+ QWERT_KEYBOARD2_THIRDROWKEYNUMBER;
				} else if (event.getX() < width - edgeWidth) {
					index = QWERT_KEYBOARD2_ZEROROWKEYNUMBER
							+ QWERT_KEYBOARD2_FIRSTROWKEYNUMBER
							+ QWERT_KEYBOARD2_SECONDROWKEYNUMBER
							+ QWERT_KEYBOARD2_THIRDROWKEYNUMBER
							+ getCol(
									firstKeyWidth,
									edgeWidth,
									width, event) + 1;
				} else {
					index = QWERT_KEYBOARD2_ZEROROWKEYNUMBER
							+ QWERT_KEYBOARD2_FIRSTROWKEYNUMBER
							+ QWERT_KEYBOARD2_SECONDROWKEYNUMBER
							+ QWERT_KEYBOARD2_THIRDROWKEYNUMBER
							+ QWERT_KEYBOARD2_FOURTHROWKEYNUMBER - 1;
				}
				break;
			default:
				break;

			}
		}
		return index;
	}

	private static int getSymbolKeyIndex2(MotionEvent event,
			int width, int keyboardHeight, int heightOffSet) {
		int index = -1;
		if (event.getY() <= heightOffSet && event.getY() >= 0) {
			index = getTopKeyIndex(event, width, keyboardHeight, heightOffSet);
		} else {
			int keyWidth = width / SYMBOL_KEYBOARD2_FIRSTROWKEYNUMBER;
			// Rows outside 0..3 match no case and leave index at -1.
			switch (getRow(SYMBOL_KEYBOARD_ROWNUM, keyboardHeight, event,
					heightOffSet)) {
			case 0:
				index = SYMBOL_KEYBOARD2_ZEROROWKEYNUMBER
						+ (getCol(keyWidth, 0, width, event) > SYMBOL_KEYBOARD2_FIRSTROWKEYNUMBER - 1 ? SYMBOL_KEYBOARD2_FIRSTROWKEYNUMBER - 1
								: getCol(keyWidth, 0, width, event));
				break;
			case 1:
				index = SYMBOL_KEYBOARD2_ZEROROWKEYNUMBER
						+ SYMBOL_KEYBOARD2_FIRSTROWKEYNUMBER
						+ (getCol(keyWidth, 0, width, event) > SYMBOL_KEYBOARD2_SECONDROWKEYNUMBER - 1 ? SYMBOL_KEYBOARD2_SECONDROWKEYNUMBER - 1
								: getCol(keyWidth, 0, width, event));
				break;
			case 2:
				index = SYMBOL_KEYBOARD2_ZEROROWKEYNUMBER
						+ SYMBOL_KEYBOARD2_FIRSTROWKEYNUMBER
						+ SYMBOL_KEYBOARD2_SECONDROWKEYNUMBER
						+ (getCol(keyWidth, 0, width, event) > SYMBOL_KEYBOARD2_THIRDROWKEYNUMBER - 1 ? SYMBOL_KEYBOARD2_THIRDROWKEYNUMBER - 1
								: getCol(keyWidth, 0, width, event));
				break;
			case 3:
				// Row 3 has four keys from index 32. x below 2 key widths gives 32 or 33 by
				// column, x below 8.43 key widths gives 34, and anything further right gives 35.
				// Width 1080 puts these bounds at 216 and about 910.
				if (event.getX() < keyWidth * 2)
					index = SYMBOL_KEYBOARD2_ZEROROWKEYNUMBER
							+ SYMBOL_KEYBOARD2_FIRSTROWKEYNUMBER
							+ SYMBOL_KEYBOARD2_SECONDROWKEYNUMBER
							+ SYMBOL_KEYBOARD2_THIRDROWKEYNUMBER
							+ getCol(keyWidth, 0, width, event);
				else if (event.getX() < keyWidth * 8.43f)
					index = SYMBOL_KEYBOARD2_ZEROROWKEYNUMBER
							+ SYMBOL_KEYBOARD2_FIRSTROWKEYNUMBER
							+ SYMBOL_KEYBOARD2_SECONDROWKEYNUMBER
							+ SYMBOL_KEYBOARD2_THIRDROWKEYNUMBER
							+ SYMBOL_KEYBOARD2_FOURTHROWKEYNUMBER - 2;
				else
					index = SYMBOL_KEYBOARD2_ZEROROWKEYNUMBER
							+ SYMBOL_KEYBOARD2_FIRSTROWKEYNUMBER
							+ SYMBOL_KEYBOARD2_SECONDROWKEYNUMBER
							+ SYMBOL_KEYBOARD2_THIRDROWKEYNUMBER
							+ SYMBOL_KEYBOARD2_FOURTHROWKEYNUMBER - 1;
				break;
			}
		}
		return index;
	}

	private static int getSymbolKeyIndex(MotionEvent event, int width,
			int keyboardHeight, int heightOffSet) {
		float y = event.getY();
		if (y < heightOffSet)
			return -1;
		int firstKeyWidth = width / SYMBOL_KEYBOARD_FIRSTROWKEYNUMBER;// 每行平分，第一行有10个键
		int index = -1;
		switch (getRow(SYMBOL_KEYBOARD_ROWNUM, keyboardHeight, event,
				heightOffSet)) {
		case 0:
			index = getCol(firstKeyWidth, 0, width, event) > SYMBOL_KEYBOARD_FIRSTROWKEYNUMBER - 1 ? SYMBOL_KEYBOARD_FIRSTROWKEYNUMBER - 1
					: getCol(firstKeyWidth, 0, width, event);
			break;
		case 1:
			index = SYMBOL_KEYBOARD_FIRSTROWKEYNUMBER
					+ (getCol(firstKeyWidth, 0, width, event) > SYMBOL_KEYBOARD_SECONDROWKEYNUMBER - 1 ? SYMBOL_KEYBOARD_SECONDROWKEYNUMBER - 1
							: getCol(firstKeyWidth, 0, width, event));
			break;
		case 2:
			// Row 2's last key (28) covers the rightmost 20% of the width.
			if (event.getX() > width * 0.8) {
				index = SYMBOL_KEYBOARD_FIRSTROWKEYNUMBER
						+ SYMBOL_KEYBOARD_SECONDROWKEYNUMBER
						+ SYMBOL_KEYBOARD_THIRDROWKEYNUMBER - 1;
				break;
			}
			// The other keys use equal columns capped at 7, so indices run 20..27. With width
			// 1080, x=800 gives column 7.
			int j = getCol(firstKeyWidth, 0, width, event);
			j = j > SYMBOL_KEYBOARD_THIRDROWKEYNUMBER - 2 ? SYMBOL_KEYBOARD_THIRDROWKEYNUMBER - 2
					: j;
			index = SYMBOL_KEYBOARD_FIRSTROWKEYNUMBER
					+ SYMBOL_KEYBOARD_SECONDROWKEYNUMBER + j;
			break;
		case 3:
			// Row 3 starts at 29, and columns 0..3 map to 29..32. x in (6.5, 8] key widths maps to
			// 33, and x beyond 8 maps to 34. The bounds use integer arithmetic: width 1080 gives
			// 702 and 864.
			if (event.getX() > firstKeyWidth * 13 / 2
					&& event.getX() <= firstKeyWidth * 16 / 2) {
				index = SYMBOL_KEYBOARD_FIRSTROWKEYNUMBER
						+ SYMBOL_KEYBOARD_SECONDROWKEYNUMBER
						+ SYMBOL_KEYBOARD_THIRDROWKEYNUMBER
						+ SYMBOL_KEYBOARD_FOURTHROWKEYNUMBER - 2;
				break;
			}
			if (event.getX() > firstKeyWidth * 16 / 2) {
				index = SYMBOL_KEYBOARD_FIRSTROWKEYNUMBER
						+ SYMBOL_KEYBOARD_SECONDROWKEYNUMBER
						+ SYMBOL_KEYBOARD_THIRDROWKEYNUMBER
						+ SYMBOL_KEYBOARD_FOURTHROWKEYNUMBER - 1;
			} else {
				// Columns 4 to 6, from 4 key widths up to 6.5, get no index here, so such touches
				// return -1.
				int k = getCol(firstKeyWidth, 0, width, event);
				if (k <= SYMBOL_KEYBOARD_FOURTHROWKEYNUMBER - 3) {
					index = SYMBOL_KEYBOARD_FIRSTROWKEYNUMBER
							+ SYMBOL_KEYBOARD_SECONDROWKEYNUMBER
							+ SYMBOL_KEYBOARD_THIRDROWKEYNUMBER + k;
				}
			}
			break;

		}
		return index;
	}

	private static int getNumberKeyIndex(MotionEvent event, int width,
			int height, int heightOffset) {
		if (event.getY() < heightOffset)
			return -1;
		// e.g. width 1000: keyWidth 333, and x=999 computes column 3, which the clamp holds at 2,
		// so a touch in row 1 gives index 5.
		int keyWidth = width / NUMBER_KEYBOARD_ROWKEYNUM;
		// Index = row*3 + column. The column is clamped so the right-edge rounding remainder stays
		// in the last column; rows past 3 can still yield indices beyond 11.
		return getRow(NUMBER_KEYBOARD_ROWNUM, height, event, heightOffset)
				* NUMBER_KEYBOARD_ROWKEYNUM
				+ Math.min((int) (event.getX() / keyWidth), NUMBER_KEYBOARD_ROWKEYNUM - 1);
	}

	private static int getTopKeyIndex(MotionEvent event, int width, int height,
			int heightOffSet) {
		// The strip key width is 0.1387 of the width, truncated: 1080 gives 149. x below 298 hits
		// key 0 or 1, later positions give -1, and a small negative x truncates to 0.
		int keyW = (int) (width * 0.1387f);
		int index = (int) (event.getX() / keyW);
		if (index < 2)
			return index;
		else
			return -1;

	}

	private static int getNumberKeyIndex2(MotionEvent event, int width,
			int height, int heightOffSet) {
		int index = -1;
		if (event.getY() <= heightOffSet && event.getY() >= 0) {
			index = getTopKeyIndex(event, width, height, heightOffSet);
		} else {
			int keyWidth = width / NUMBER_KEYBOARD2_ROWKEYNUM;
			// Indices are row*3 + 2 + column, so rows 0..3 give 2..13. e.g. row 2, column 1 gives
			// 9.
			index = getRow(NUMBER_KEYBOARD_ROWNUM, height, event, heightOffSet)
					* NUMBER_KEYBOARD2_ROWKEYNUM
					+ NUMBER_KEYBOARD2_ZEROROWKEYNUM
					+ Math.min((int) (event.getX() / keyWidth), NUMBER_KEYBOARD2_ROWKEYNUM - 1);
		}
		return index;
	}

	private static int getRow(int rowCount, int keyboardHeight, MotionEvent event, int heightOffset) {
		// Row height = (keyboardHeight - heightOffset)/rowCount. If keyboardHeight - heightOffset <
		// rowCount, the height becomes 0 and the division below by it gives float infinity or NaN
		// instead of throwing.
		int height = (keyboardHeight - heightOffset) / rowCount;
		// e.g. keyboardHeight 800, offset 80: band 180, so y=500 gives 420/180 = 2.33, row 2. The
		// cast truncates toward zero, so y=-10 gives -90/180 = -0.5, row 0. y below the bottom
		// gives rows of 4 or more.
		return (int) ((event.getY() - heightOffset) / height);
	}

}
