/*
 * Checks the keyboard's rules, mostly through touches on the shown keyboard window. A recorder
 * listener copies inserts and deletes into typed, and countingGrid counts onInputComplete calls.
 * The tests cover completion at the grid's last cell and the minimum length for a result, per-key
 * and whole-input regexes with page changes, cell count and masking, Key copies, multi-touch and a
 * release off the keys, the characters each keyboard type shows and types, and disorder. Each test
 * starts with a new Activity from host.
 */
package com.lorvatix.mobile.sipkeyboard;

import static com.lorvatix.mobile.sipkeyboard.SipKeyboardExampleTest.draw;
import static com.lorvatix.mobile.sipkeyboard.SipKeyboardExampleTest.idle;
import static com.lorvatix.mobile.sipkeyboard.SipKeyboardExampleTest.shownKeyboard;
import static com.lorvatix.mobile.sipkeyboard.SipKeyboardExampleTest.tap;
import static com.lorvatix.mobile.sipkeyboard.SipKeyboardExampleTest.tapKey;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.lorvatix.mobile.log.CodeException;
import com.lorvatix.mobile.sipedit.grid.GridSipEditText;
import com.lorvatix.mobile.utils.ScreenUtils;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;

/** The rules the keyboard's job rests on: lengths and completion, regexes, the key pages, disorder. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class, qualifiers = "w360dp-h640dp-xhdpi")
public class SipKeyboardRulesTest {

    private static final String DIGITS = "0123456789";
    private static final String LETTERS = "abcdefghijklmnopqrstuvwxyz";
    /**
     * Kept sorted so it can be compared with the sorted labels a page shows. The order of the
     * characters here does not matter.
     */
    private static final String SYMBOLS = sorted("!@#$%^&*()-_=+[]{}\\|;:'\",.<>/?`~");

    private Activity activity;
    private final StringBuilder typed = new StringBuilder();
    private final SipKeyboardListener recorder = new SipKeyboardListener() {
        public void onInsertCharacters(String character) { typed.append(character); }
        // Removes the last recorded character. It needs something typed first, because
        // setLength(-1) would throw on an empty builder.
        public void onLastCharacterDeleted() { typed.setLength(typed.length() - 1); }
        public void onKeyboardShown() { }
        public void onKeyboardDismiss() { }
        public void afterClickDown() { }
    };

    @Before
    public void host() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A SipKeyboard for the recorder, shown. */
    private SipKeyboard show(SipParams params) {
        // The size comes from ScreenUtils for the activity. Idling after showKeyboard lets the
        // window attach so shownKeyboard can find it.
        int[] size = ScreenUtils.getKeyBoardWH(activity);
        SipKeyboard keyboard = new SipKeyboard(activity, recorder, size[0], size[1], params);
        keyboard.showKeyboard();
        idle();
        return keyboard;
    }

    /** A grid that counts its completions in completed[0]. */
    private GridSipEditText countingGrid(final int[] completed) {
        // The grid is not attached to the activity here, so each test adds it itself.
        GridSipEditText grid = new GridSipEditText(activity);
        grid.setGridSipEditTextDelegator(new SipKeyboardExampleTest.Delegator() {
            @Override
            public void onInputComplete(GridSipEditText g) {
                completed[0]++;
            }
        });
        return grid;
    }

    @Test
    public void gridCompletesAtItsLastCellAndResultNeedsTheMinimumLength() throws Exception {
        final int[] completed = {0};
        GridSipEditText grid = countingGrid(completed);
        grid.getSipParams().setMinLength(6);
        grid.getSipParams().setCipherType(SipParams.CIPHER_RSA);
        grid.getSipParams().setServerRandom("r1");
        activity.setContentView(grid, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 150));
        idle();
        draw(activity, null);
        tap(grid, 50, 50);
        MainKeyboardView view = shownKeyboard();
        for (char c : "abcde".toCharArray()) {
            tapKey(view, String.valueOf(c));
        }
        // Five of six characters are too few, so getEncryptData must throw CodeException with this
        // code, and no completion has fired yet.
        try {
            grid.getEncryptData();
            fail("5 of 6 characters gave a result");
        } catch (CodeException e) {
            assertEquals(-1342111737, e.getCode());
        }
        assertEquals(0, completed[0]);
        // "f" fills the sixth cell and completes the grid once. "g" is then ignored, so the length
        // stays 6 and the count stays 1.
        tapKey(view, "f");
        tapKey(view, "g");
        assertEquals(1, completed[0]);
        assertEquals(6, grid.getInputLength());
        // The test expects encryptInput to be the hex SHA-256 of the server random followed by the
        // input: "r1" + "abcdef".
        byte[] hash = MessageDigest.getInstance("SHA-256").digest("r1abcdef".getBytes(StandardCharsets.UTF_8));
        assertEquals(Hex.toHexString(hash), grid.getEncryptData().getEncryptInput());

        tapKey(view, Constants.CODE_ENTER);
        assertNull("完成 hides the keyboard", shownKeyboard());
    }

    @Test
    public void inputRegexFiltersKeysAndMatchRegexChecksTheWholeInput() throws Exception {
        // inputRegex checks each key and drops any character that does not match it. matchRegex is
        // checked against the whole input.
        SipParams params = new SipParams();
        params.setInputRegex("[a-zA-Z0-9]");
        params.setMatchRegex("[A-Z][a-z]+[0-9]");
        SipKeyboard keyboard = show(params);
        MainKeyboardView view = shownKeyboard();
        // Caps lock is turned on for "K" only, so the text reads "Key", which does not yet match
        // the whole-input pattern.
        tapKey(view, Constants.CODE_CAPSLOCK);
        tapKey(view, "k");
        tapKey(view, Constants.CODE_CAPSLOCK);
        tapKey(view, "e");
        tapKey(view, "y");
        assertFalse(keyboard.isInputMatchedRegex());

        tapKey(view, Constants.CODE_SWITCH_ALPHA_SYMBOL);
        assertEquals(FinalKeyboardType.COMPLETE_KEYBOARD1_SYMBOL, keyboard.getKeybardType());
        // "#" fails inputRegex and is dropped. "7" then completes "Key7", which matches.
        tapKey(view, "#");
        tapKey(view, Constants.CODE_123);
        assertEquals(FinalKeyboardType.COMPLETE_KEYBOARD1_NUMBER, keyboard.getKeybardType());
        tapKey(view, "7");
        assertEquals("Key7", typed.toString());
        assertTrue(keyboard.isInputMatchedRegex());
        // CODE_BACK returns from the number page to the letter page.
        tapKey(view, Constants.CODE_BACK);
        assertEquals(FinalKeyboardType.COMPLETE_KEYBOARD1_LETTER, keyboard.getKeybardType());

        // The first argument becomes the shown type, whichever of the two types is given first.
        keyboard.setKeyboardType(FinalKeyboardType.NUMBER_KEYBOARD, FinalKeyboardType.COMPLETE_KEYBOARD1_LETTER);
        assertEquals(FinalKeyboardType.NUMBER_KEYBOARD, keyboard.getKeybardType());
        keyboard.setKeyboardType(FinalKeyboardType.COMPLETE_KEYBOARD1_LETTER, FinalKeyboardType.NUMBER_KEYBOARD);
        assertEquals(FinalKeyboardType.COMPLETE_KEYBOARD1_LETTER, keyboard.getKeybardType());
    }

    /** An encrypted grid with the last character shown, drawn before it has a size, then given 8 cells. */
    @Test
    public void gridTakesItsCellCountAndKeepsOnlyMasksInItsText() {
        final int[] completed = {0};
        GridSipEditText grid = countingGrid(completed);
        grid.getSipParams().setLastCharacterShown(true);
        // Drawing the grid before it has a size or parent must not throw.
        grid.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        activity.setContentView(grid, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 150));
        idle();
        draw(activity, null);
        // Eight cells set after layout, so the eighth character completes the grid once.
        grid.setCirdNumber(8);
        draw(activity, null);
        tap(grid, 50, 50);
        MainKeyboardView view = shownKeyboard();
        for (char c : "abcdefgh".toCharArray()) {
            tapKey(view, String.valueOf(c));
        }
        assertEquals(1, completed[0]);
        // Even with lastCharacterShown, the text holds only mask characters, one per cell.
        assertEquals("●●●●●●●●", grid.getText().toString());
    }

    @Test
    public void keyCopyKeepsItsCellAndShowsItsCharacter() {
        Key key = new Key(40, 100, 60, 80, 6, 10, "a", null, null, 20, 0, Key.FLAG_DEFAULT, 'a', null);
        // The copy takes the new code, 0x4E2D, and must keep the original's position, size and
        // rect while its label becomes the character for that code.
        Key copy = Key.newKey(key, 0x4E2D);
        assertEquals(key.getX(), copy.getX(), 0);
        assertEquals(key.getY(), copy.getY(), 0);
        assertEquals(key.getWidth(), copy.getWidth(), 0);
        assertEquals(key.getHeight(), copy.getHeight(), 0);
        assertEquals(key.getRect(), copy.getRect());
        assertEquals("中", copy.getLabel());
    }

    /** A second finger takes over the held key; an up above the keys lets go of a held delete. */
    @Test
    public void secondFingerTakesTheKeyAndAnUpOffTheKeysReleasesIt() {
        show(new SipParams());
        MainKeyboardView view = shownKeyboard();
        for (char c : "abc".toCharArray()) {
            tapKey(view, String.valueOf(c));
        }
        Key s = view.keyboard.getKey('s');
        Key x = view.keyboard.getKey('x');
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // Down on s, then a second finger down and up on x, then the first finger up on s. The
        // record ends with x and no s, so the second finger takes over the held key.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, s));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, s, x));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | second, s, x));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, s));
        idle();
        assertEquals("abcx", typed.toString());

        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, view.keyboard.getKey(Constants.CODE_DELETE)));
        long now = SystemClock.uptimeMillis();
        // y = 1 is above the keys. Releasing there while delete is held must cancel it, and two
        // seconds of idling shows that no repeated delete fires.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, view.getWidth() / 2f, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("abcx", typed.toString());
    }

    /** An event with one pointer in the middle of each key. */
    private static MotionEvent touch(int action, Key... keys) {
        // Pointer ids run from 0 up, and each pointer sits at the centre of its key.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[keys.length];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[keys.length];
        for (int i = 0; i < keys.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = keys[i].getX() + keys[i].getWidth() / 2;
            at[i].y = keys[i].getY() + keys[i].getHeight() / 2;
        }
        long now = SystemClock.uptimeMillis();
        // The caller puts the pointer index in the action's high bits, for example 1 <<
        // ACTION_POINTER_INDEX_SHIFT for the second finger.
        return MotionEvent.obtain(now, now, action, keys.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Every page holds its own kind of characters, and a tap on a key types the character it shows. */
    @Test
    public void eachKeyboardTypesTheCharactersItShows() {
        // Indexed by ordinal, so this array must follow the order of FinalKeyboardType's values.
        String[] expected = {LETTERS, SYMBOLS, DIGITS, DIGITS + LETTERS, SYMBOLS, DIGITS, DIGITS};
        for (FinalKeyboardType type : FinalKeyboardType.values()) {
            SipParams params = new SipParams();
            params.setFinalKeyboardType(type);
            SipKeyboard keyboard = show(params);
            MainKeyboardView view = shownKeyboard();
            StringBuilder shown = new StringBuilder();
            typed.setLength(0);
            for (Key key : view.keyboard.getSortedKeys()) {
                // Keys with a code of 0 or more type characters, and negative codes are function
                // keys, which are skipped.
                if (key.getCode() >= 0) {
                    shown.append(key.getLabel());
                    tap(view, key.getX() + key.getWidth() / 2, key.getY() + key.getHeight() / 2);
                }
            }
            assertEquals(type + " shows", expected[type.ordinal()], sorted(shown.toString()));
            // Tapping each key in sorted order must record exactly the labels in the same order.
            assertEquals(type + " types", shown.toString(), typed.toString());
            keyboard.dismissKeyboard();
        }
    }

    @Test
    public void disorderShufflesOnShowWithinEachKindOfKey() {
        // On the plain number page, digits 1 to 9 are followed by function key -1 ('A'), 0 and
        // function key -4 ('D').
        String plain = layoutShown(FinalKeyboardType.NUMBER_KEYBOARD, DisorderType.NONE);
        assertEquals("123456789A0D", plain);
        String digits = layoutShown(FinalKeyboardType.NUMBER_KEYBOARD, DisorderType.ONLY_NUMBER);
        // Shuffling must move at least one digit, while kinds keeps function keys in place and
        // sorted keeps the same set of characters.
        assertNotEquals(plain, digits);
        assertEquals(kinds(plain), kinds(digits));
        assertEquals(sorted(plain), sorted(digits));

        String letters = layoutShown(FinalKeyboardType.COMPLETE_KEYBOARD2_LETTER, DisorderType.NONE);
        String all = layoutShown(FinalKeyboardType.COMPLETE_KEYBOARD2_LETTER, DisorderType.ALL);
        assertNotEquals(letters, all);
        // Under ALL, letters and digits are shuffled, but each position keeps the kind of key it
        // had.
        assertEquals(kinds(letters), kinds(all));
        assertEquals(sorted(letters), sorted(all));
    }

    /** The shown keys in order: characters as themselves, function key -n as the n-th capital letter. */
    private String layoutShown(FinalKeyboardType type, DisorderType disorder) {
        SipParams params = new SipParams();
        params.setFinalKeyboardType(type);
        params.setNumberDisorder(disorder);
        SipKeyboard keyboard = show(params);
        StringBuilder out = new StringBuilder();
        for (Key key : shownKeyboard().keyboard.getSortedKeys()) {
            // A negative code -n becomes '@' + n, so -1 gives 'A' and -4 gives 'D'.
            out.append((char) (key.getCode() >= 0 ? key.getCode() : '@' - key.getCode()));
        }
        keyboard.dismissKeyboard();
        return out.toString();
    }

    private static String kinds(String layout) {
        // Digits become d and lowercase letters a. Function keys, written as capitals, keep their
        // letters, so each position's kind and each function key's place are compared.
        return layout.replaceAll("[0-9]", "d").replaceAll("[a-z]", "a");
    }

    private static String sorted(String s) {
        char[] chars = s.toCharArray();
        Arrays.sort(chars);
        return new String(chars);
    }
}
