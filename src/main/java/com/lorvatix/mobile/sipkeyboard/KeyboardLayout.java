/*
 * Describes one on-screen keyboard as separate per-key arrays of codes, positions, sizes and gaps,
 * together with its overall size and a FinalKeyboardType tag. Each static factory picks one table
 * set from KeyboardParameters and passes it to the constructor. The X-coordinate and width tables
 * go through fractionsToValues with keyboardWidth, and the Y-coordinate and height tables with
 * keyboardHeight. Gap arrays come from that table set's own gap methods. The tag each factory sets
 * is what isCompleteKeyboard2 later reads to tell the second family of complete layouts from the
 * rest.
 */
package com.lorvatix.mobile.sipkeyboard;

public class KeyboardLayout {
	/**
	 * These arrays are final only as references, so their elements can still change. The
	 * constructor keeps the arrays it is given, so a change made by the caller, or elsewhere in
	 * this package, shows up in this layout.
	 */
	final int[] keyCodes;
	final float[] keyXCoordinates;
	final float[] keyYCoordinates;
	final float[] keyWidths;
	final float[] keyHeights;
	/**
	 * Gaps are int arrays while positions and sizes are float arrays, because gaps come from the
	 * table set's gap methods rather than from fractionsToValues.
	 */
	final int[] horizontalGaps;
	final int[] verticalGaps;
	public final int keyboardWidth;
	public final int keyboardHeight;
	/**
	 * Each factory sets this to match the tables it used, and isCompleteKeyboard2 decides its
	 * answer from this field alone.
	 */
	public final FinalKeyboardType keyboardType;

	/**
	 * Stores every argument as given, with no null or length checks, so mismatched or missing
	 * arrays pass through here without any error.
	 */
	public KeyboardLayout(int[] keyCodes, float[] keyXCoordinates, float[] keyYCoordinates, float[] keyWidths,
			float[] keyHeights, int[] horizontalGaps, int[] verticalGaps, int keyboardWidth, int keyboardHeight,
			FinalKeyboardType keyboardType) {
		this.keyCodes = keyCodes;
		this.keyXCoordinates = keyXCoordinates;
		this.keyYCoordinates = keyYCoordinates;
		this.keyWidths = keyWidths;
		this.keyHeights = keyHeights;
		this.horizontalGaps = horizontalGaps;
		this.verticalGaps = verticalGaps;

		this.keyboardWidth = keyboardWidth;
		this.keyboardHeight = keyboardHeight;
		this.keyboardType = keyboardType;
	}

	/**
	 * Horizontal values (X coordinates, widths, horizontal gaps) are all derived from
	 * keyboardWidth and vertical ones from keyboardHeight. Calling this again with a new size
	 * therefore gives a freshly scaled layout, while the code table is passed straight in and so
	 * is the same array each time.
	 */
	public static KeyboardLayout newCompleteKeyboard1Letter(int keyboardWidth, int keyboardHeight) {
		return new KeyboardLayout(KeyboardParameters.Qwerty123Keyboard.QWERTY123_CODES,
				KeyboardParameters.fractionsToValues(keyboardWidth,
						KeyboardParameters.Qwerty123Keyboard.QWERTY123_COORDINATES_X),
				KeyboardParameters.fractionsToValues(keyboardHeight,
						KeyboardParameters.Qwerty123Keyboard.QWERTY123_COORDINATES_Y),
				KeyboardParameters.fractionsToValues(keyboardWidth,
						KeyboardParameters.Qwerty123Keyboard.QWERTY123_WIDTHS),
				KeyboardParameters.fractionsToValues(keyboardHeight,
						KeyboardParameters.Qwerty123Keyboard.QWERTY123_HEIGHTS),
				KeyboardParameters.Qwerty123Keyboard.qwerty123HorizontalGaps(keyboardWidth),
				KeyboardParameters.Qwerty123Keyboard.qwerty123VerticalGaps(keyboardHeight), keyboardWidth, keyboardHeight,
				FinalKeyboardType.COMPLETE_KEYBOARD1_LETTER);

	}

	/**
	 * Uses the same position and size tables as newNumberKeyboard but takes its key codes from
	 * SUB_NUMBERKEYBOARD_CODES. It also passes the real dimensions to the gap methods, and tags
	 * the result COMPLETE_KEYBOARD1_NUMBER.
	 */
	public static KeyboardLayout newCompleteKeyboard1Number(int keyboardWidth, int keyboardHeight) {
		return new KeyboardLayout(KeyboardParameters.NumberKeyboard.SUB_NUMBERKEYBOARD_CODES,
				KeyboardParameters.fractionsToValues(keyboardWidth,
						KeyboardParameters.NumberKeyboard.NUMBERKEYBOARD_COORDINATES_X),
				KeyboardParameters.fractionsToValues(keyboardHeight,
						KeyboardParameters.NumberKeyboard.NUMBERKEYBOARD_COORDINATES_Y),
				KeyboardParameters.fractionsToValues(keyboardWidth, KeyboardParameters.NumberKeyboard.NUMBERKEYBOARD_WIDTHS),
				KeyboardParameters.fractionsToValues(keyboardHeight,
						KeyboardParameters.NumberKeyboard.NUMBERKEYBOARD_HEIGHTS),
				KeyboardParameters.NumberKeyboard.numberkeyboradHorizontalGaps(keyboardWidth),
				KeyboardParameters.NumberKeyboard.numberkeyboradVerticalGaps(keyboardHeight), keyboardWidth, keyboardHeight,
				FinalKeyboardType.COMPLETE_KEYBOARD1_NUMBER);

	}

	/**
	 * Follows the letter factory's pattern, drawing every table and both gap arrays from
	 * SymbolKeyboard.
	 */
	public static KeyboardLayout newCompleteKeyboard1Symbol(int keyboardWidth, int keyboardHeight) {
		return new KeyboardLayout(KeyboardParameters.SymbolKeyboard.SYMBOLKEYBOARD_CODES,
				KeyboardParameters.fractionsToValues(keyboardWidth,
						KeyboardParameters.SymbolKeyboard.SYMBOLKEYBOARD_COORDINATES_X),
				KeyboardParameters.fractionsToValues(keyboardHeight,
						KeyboardParameters.SymbolKeyboard.SYMBOLKEYBOARD_COORDINATES_Y),
				KeyboardParameters.fractionsToValues(keyboardWidth,
						KeyboardParameters.SymbolKeyboard.SYMBOLKEYBOARD_WIDTHS),
				KeyboardParameters.fractionsToValues(keyboardHeight,
						KeyboardParameters.SymbolKeyboard.SYMBOLKEYBOARD_HEIGHTS),
				KeyboardParameters.SymbolKeyboard.symbolkeyboradHorizontalGaps(keyboardWidth),
				KeyboardParameters.SymbolKeyboard.symbolkeyboradVerticalGaps(keyboardHeight), keyboardWidth,
				keyboardHeight, FinalKeyboardType.COMPLETE_KEYBOARD1_SYMBOL);
	}

	/**
	 * The second-family factories draw from the table sets ending in 2, and their tags are the
	 * ones that make isCompleteKeyboard2 return true.
	 */
	public static KeyboardLayout newCompleteKeyboard2Letter(int keyboardWidth, int keyboardHeight) {
		return new KeyboardLayout(KeyboardParameters.Qwerty123Keyboard2.QWERTY123_CODES,
				KeyboardParameters.fractionsToValues(keyboardWidth,
						KeyboardParameters.Qwerty123Keyboard2.QWERTY123_COORDINATES_X),
				KeyboardParameters.fractionsToValues(keyboardHeight,
						KeyboardParameters.Qwerty123Keyboard2.QWERTY123_COORDINATES_Y),
				KeyboardParameters.fractionsToValues(keyboardWidth,
						KeyboardParameters.Qwerty123Keyboard2.QWERTY123_WIDTHS),
				KeyboardParameters.fractionsToValues(keyboardHeight,
						KeyboardParameters.Qwerty123Keyboard2.QWERTY123_HEIGHTS),
				KeyboardParameters.Qwerty123Keyboard2.qwerty123HorizontalGaps(keyboardWidth),
				KeyboardParameters.Qwerty123Keyboard2.qwerty123VerticalGaps(keyboardHeight), keyboardWidth, keyboardHeight,
				FinalKeyboardType.COMPLETE_KEYBOARD2_LETTER);
	}

	/**
	 * Takes its codes from NumberKeyboard2's NUMBERKEYBOARD_CODES; there is no SUB_ variant here
	 * as in the first family.
	 */
	public static KeyboardLayout newCompleteKeyboard2Number(int keyboardWidth, int keyboardHeight) {
		return new KeyboardLayout(KeyboardParameters.NumberKeyboard2.NUMBERKEYBOARD_CODES,
				KeyboardParameters.fractionsToValues(keyboardWidth,
						KeyboardParameters.NumberKeyboard2.NUMBERKEYBOARD_COORDINATES_X),
				KeyboardParameters.fractionsToValues(keyboardHeight,
						KeyboardParameters.NumberKeyboard2.NUMBERKEYBOARD_COORDINATES_Y),
				KeyboardParameters.fractionsToValues(keyboardWidth,
						KeyboardParameters.NumberKeyboard2.NUMBERKEYBOARD_WIDTHS),
				KeyboardParameters.fractionsToValues(keyboardHeight,
						KeyboardParameters.NumberKeyboard2.NUMBERKEYBOARD_HEIGHTS),
				KeyboardParameters.NumberKeyboard2.numberkeyboradHorizontalGaps(keyboardWidth),
				KeyboardParameters.NumberKeyboard2.numberkeyboradVerticalGaps(keyboardHeight), keyboardWidth, keyboardHeight,
				FinalKeyboardType.COMPLETE_KEYBOARD2_NUMBER);
	}

	/**
	 * Mirrors newCompleteKeyboard1Symbol, using SymbolKeyboard2 tables and the
	 * COMPLETE_KEYBOARD2_SYMBOL tag.
	 */
	public static KeyboardLayout newCompleteKeyboard2Symbol(int keyboardWidth, int keyboardHeight) {
		return new KeyboardLayout(KeyboardParameters.SymbolKeyboard2.SYMBOLKEYBOARD_CODES,
				KeyboardParameters.fractionsToValues(keyboardWidth,
						KeyboardParameters.SymbolKeyboard2.SYMBOLKEYBOARD_COORDINATES_X),
				KeyboardParameters.fractionsToValues(keyboardHeight,
						KeyboardParameters.SymbolKeyboard2.SYMBOLKEYBOARD_COORDINATES_Y),
				KeyboardParameters.fractionsToValues(keyboardWidth,
						KeyboardParameters.SymbolKeyboard2.SYMBOLKEYBOARD_WIDTHS),
				KeyboardParameters.fractionsToValues(keyboardHeight,
						KeyboardParameters.SymbolKeyboard2.SYMBOLKEYBOARD_HEIGHTS),
				KeyboardParameters.SymbolKeyboard2.symbolkeyboradHorizontalGaps(keyboardWidth),
				KeyboardParameters.SymbolKeyboard2.symbolkeyboradVerticalGaps(keyboardHeight), keyboardWidth, keyboardHeight,
				FinalKeyboardType.COMPLETE_KEYBOARD2_SYMBOL);
	}

	/**
	 * Unlike every other factory, this passes 0 instead of the requested width and height to the
	 * gap methods. The gap arrays therefore do not vary with the requested size, while positions
	 * and sizes still scale with it. It uses NUMBERKEYBOARD_CODES rather than the SUB_ table
	 * chosen by newCompleteKeyboard1Number.
	 */
	public static KeyboardLayout newNumberKeyboard(int keyboardWidth, int keyboardHeight) {
		return new KeyboardLayout(KeyboardParameters.NumberKeyboard.NUMBERKEYBOARD_CODES,
				KeyboardParameters.fractionsToValues(keyboardWidth,
						KeyboardParameters.NumberKeyboard.NUMBERKEYBOARD_COORDINATES_X),
				KeyboardParameters.fractionsToValues(keyboardHeight,
						KeyboardParameters.NumberKeyboard.NUMBERKEYBOARD_COORDINATES_Y),
				KeyboardParameters.fractionsToValues(keyboardWidth, KeyboardParameters.NumberKeyboard.NUMBERKEYBOARD_WIDTHS),
				KeyboardParameters.fractionsToValues(keyboardHeight,
						KeyboardParameters.NumberKeyboard.NUMBERKEYBOARD_HEIGHTS),
				KeyboardParameters.NumberKeyboard.numberkeyboradHorizontalGaps(0),
				KeyboardParameters.NumberKeyboard.numberkeyboradVerticalGaps(0), keyboardWidth, keyboardHeight,
				FinalKeyboardType.NUMBER_KEYBOARD);
	}

	/**
	 * True only for the three COMPLETE_KEYBOARD2 tags. For example, a layout from
	 * newCompleteKeyboard2Symbol returns true, while one from newCompleteKeyboard1Letter or
	 * newNumberKeyboard returns false.
	 */
	public boolean isCompleteKeyboard2() {
		return keyboardType == FinalKeyboardType.COMPLETE_KEYBOARD2_SYMBOL
				|| keyboardType == FinalKeyboardType.COMPLETE_KEYBOARD2_NUMBER
				|| keyboardType == FinalKeyboardType.COMPLETE_KEYBOARD2_LETTER;
	}

}
