/*
 * Turns touch events on the keyboard view into key press, slide, release and up notifications for
 * the registered listeners. Down and move find the key under the pointer through detectKey,
 * release the key held before and press the new one, so currentKey holds at most one pressed key.
 * Up either reports a tap on the top-right arrow area or finishes the held key, sometimes one
 * frame later. A held delete key repeats through a self-reposting runnable on longPressHandle,
 * which releaseKey and onUpKey cancel.
 */
package com.lorvatix.mobile.sipkeyboard;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.lorvatix.mobile.utils.KeyUtils;
import com.lorvatix.mobile.utils.Timer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MainKeyboardView extends KeyboardView {
    /**
     * onKeyPressed and onKeyUp also receive isUpperCase() as it is at the moment of the event, and
     * onLongPress fires again on every long-press repeat.
     */
    interface Listener {
        void onKeyPressed(Key key, boolean isUpper);
        void onKeyReleased(Key key);
        void onKeyUp(Key key, boolean isUpper);
        void onTouchOutside();
        void onTopViewUp();
        void onLongPress(Key key);
    }

    /**
     * Milliseconds before the first long-press repeat and between repeats, applied through
     * longPressDelay.
     */
    private final int DELAY_LONG_PRESS_RUNNABLE = 300;
    /**
     * An up arriving less than this many milliseconds after a feedback key was pressed is deferred
     * by FRAME_POST_DELTA, about one frame at 60 Hz.
     */
    private final long FRAME_DELTA_TIME = 16;
    private final long FRAME_POST_DELTA = 16;

    private final List<Listener> listeners;
    /**
     * The single key being held, null when none is pressed; it is replaced whenever the pointer
     * reaches a different key.
     */
    private Key currentKey;
    private Handler longPressHandle = new Handler();
    private int longPressDelay = DELAY_LONG_PRESS_RUNNABLE;
    /**
     * Set by every up and cleared by every down, so moves that arrive after an up are ignored
     * until the next down.
     */
    private boolean isUp;
    /**
     * Reset when a key with touch feedback is pressed and read on up to decide whether to defer
     * the up.
     */
    private Timer timer = new Timer();

    public MainKeyboardView(Context context) {
        this(context, null);
    }

    public MainKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // A listener may remove itself while being notified (the finish key dismisses the
        // keyboard), so notification iterates over a snapshot.
        listeners = new CopyOnWriteArrayList<>();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (keyboard == null) return false;
        // Keys are found at the first pointer's position, so it is moved to the pointer that went
        // down or up; the masked action keeps that pointer's index out of the switch.
        event.setLocation(event.getX(event.getActionIndex()), event.getY(event.getActionIndex()));

        switch (event.getActionMasked()) {
            // Listeners hear of the outside touch, and the base view still handles it.
            case MotionEvent.ACTION_OUTSIDE:
                onOutSideEvent();
                return super.onTouchEvent(event);
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                return onDownEvent(event);
            case MotionEvent.ACTION_MOVE:
                return onMoveEvent(event);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                return onUpEvent(event);
            // Cancel ends the gesture without an up, so the held key is released but no onKeyUp is
            // sent.
            case MotionEvent.ACTION_CANCEL:
                releaseCurrentKey();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Listeners are dropped when the view leaves its window and must be added again after it
        // is reattached.
        removeAllListeners();
    }

    public void addListener(Listener listener) {
        // Changes and notifications all lock on the view, so another thread cannot change the list
        // while a notification runs.
        synchronized (MainKeyboardView.this) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        synchronized (MainKeyboardView.this) {
            listeners.remove(listener);
        }
    }

    public void removeAllListeners() {
        synchronized (MainKeyboardView.this) {
            listeners.clear();
        }
    }

    private boolean onOutSideEvent() {
        synchronized (MainKeyboardView.this) {
            for (Listener listener : listeners) {
                listener.onTouchOutside();
            }
        }
        return true;
    }

    private boolean onDownEvent(MotionEvent event) {
        isUp = false;
        Key key = detectKey(event);
        if (key == null) return false;
        // A second down on the held key does nothing, so the key is not pressed twice.
        if (key == currentKey) return true;

        releaseCurrentKey();
        updateCurrentKey(key);
        pressKey(currentKey);

        return true;
    }

    private boolean onMoveEvent(MotionEvent event) {
        if (isUp)
            return false;
        Key key = detectKey(event);
        // Sliding off every key releases the held key. Sliding onto another key releases the held
        // one and presses the new one.
        if (key == null) {
            releaseCurrentKey();
            return false;
        }
        if (currentKey == key)
            return true;

        releaseCurrentKey();
        updateCurrentKey(key);
        pressKey(currentKey);

        return true;
    }

    private boolean onUpEvent(MotionEvent event) {
        isUp = true;
        // An up on the top arrow area reports onTopViewUp and returns before any key is looked up
        // or finished.
        if (isHideView(event)) {
            synchronized (MainKeyboardView.this) {
                for (Listener listener : listeners) {
                    listener.onTopViewUp();
                }
                return true;
            }
        }

        // The up position only confirms that some key is under the pointer. The key that is
        // finished is currentKey, the last one pressed.
        Key key = detectKey(event);
        if (key == null) {
            releaseCurrentKey();
            return false;
        }

        onUpKey(currentKey);
        currentKey = null;
        return true;
    }

    private void updateCurrentKey(Key key) {
        currentKey = key;
    }

    private void releaseCurrentKey() {
        releaseKey(currentKey);
        currentKey = null;
    }

    private void releaseKey(Key key) {
        // This runs even for a null key, so any release stops a pending delete repeat.
        longPressHandle.removeCallbacks(longPressRunnable);

        if (key != null) {
            key.onReleased();
            if (key.isNeedTouchFeedback()) {
                invalidateKey(key);
            }

            synchronized (MainKeyboardView.this) {
                for (Listener listener : listeners) {
                    listener.onKeyReleased(key);
                }
            }
        }
    }

    private void onUpKey(final Key key) {
        longPressHandle.removeCallbacks(longPressRunnable);
        // Space keys and keys without touch feedback get no onKeyUp. Example: an up 5 ms after the
        // press gives 5 < 16, so onUpKeyReal runs 16 ms later on the view's queue. An up after 40
        // ms runs it at once.
        if (key != null && key.getCode() != Constants.CODE_SPACE && key.getCode() != Constants.CODE_SPACE2 && key.isNeedTouchFeedback()) {
            if (timer.elapsedMillSecond() < FRAME_DELTA_TIME) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onUpKeyReal(key);
                    }
                }, FRAME_POST_DELTA);
            } else {
                onUpKeyReal(key);
            }
        }
    }

    /**
     * It takes the key as a parameter because onUpEvent clears currentKey before a deferred call
     * runs.
     */
    private void onUpKeyReal(Key key) {
        key.onReleased();
        invalidateKey(key);
        synchronized (MainKeyboardView.this) {
            for (Listener listener : listeners) {
                listener.onKeyUp(key, isUpperCase());
            }
        }
    }

    private void pressKey(Key key) {
        // Space keys are never pressed or reported, in line with their exclusion in onUpKey and in
        // the long-press runnable.
        if (key == null || key.getCode() == Constants.CODE_SPACE || key.getCode() == Constants.CODE_SPACE2) return;
        key.onPressed();
        if (key.isNeedTouchFeedback()) {
            timer.reset();
            invalidateKey(key);
        }
        // For a delete key, the first repeat fires longPressDelay ms (300 by default) after the
        // press. Any other key cancels a repeat that is still pending.
        if (key.getCode() == Constants.CODE_DELETE || key.getCode() == Constants.CODE_DIGITAL_DELETE) {        //这两个键支持长按重复触发
            longPressHandle.postDelayed(longPressRunnable, longPressDelay);
        } else {
            longPressHandle.removeCallbacks(longPressRunnable);
        }

        synchronized (MainKeyboardView.this) {
            for (Listener listener : listeners) {
                listener.onKeyPressed(key, isUpperCase());
            }
        }
    }

    private boolean isHideView(MotionEvent event) {
        // The arrow area only counts while the done key is displayed.
        if (!keyboard.doneKeyDisplay)
            return false;

        // The area is the band above occupiedHeight times the first Y coordinate, at the right
        // edge. It covers the last 14% of the width for the second complete keyboard and the last
        // 10% otherwise. With occupiedWidth 1000, that is x from 860 or 900 up to 1000.
        if (keyboard.isCompleteKeyboard2()) {
            return event.getY() < keyboard.occupiedHeight * KeyboardParameters.NumberKeyboard.NUMBERKEYBOARD_COORDINATES_Y[0] //区域为顶部View箭头部分
                    && event.getX() >= keyboard.occupiedWidth * 0.86f
                    && event.getX() <= keyboard.occupiedWidth * 1.0f;
        } else {
            return event.getY() < keyboard.occupiedHeight * KeyboardParameters.NumberKeyboard.NUMBERKEYBOARD_COORDINATES_Y[0] //区域为顶部View箭头部分
                    && event.getX() >= keyboard.occupiedWidth * 0.9f
                    && event.getX() <= keyboard.occupiedWidth * 1.0f;
        }

    }

    private Key detectKey(MotionEvent event) {
        // The second complete keyboard uses a different fraction. The top offset passed on is that
        // fraction of occupiedHeight, truncated to an int.
        float relativeY = keyboard.isCompleteKeyboard2()
                ? KeyboardParameters.NumberKeyboard2.NUMBERKEYBOARD_COORDINATES_Y[2]
                : KeyboardParameters.NumberKeyboard.NUMBERKEYBOARD_COORDINATES_Y[0];

        int keyIndex = KeyUtils.getKeyIndex(event,
                keyboard.getFinalKeyboardType(),
                keyboard.occupiedWidth,
                keyboard.occupiedHeight,
                (int) (keyboard.occupiedHeight * relativeY));

        // A negative or too-large index gives null, which callers treat as no key under the
        // pointer.
        if (keyIndex >= 0 && keyIndex < keyboard.getSortedKeys().size()) {
            return keyboard.getSortedKeys().get(keyIndex);
        }
        return null;
    }

    private final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            // currentKey is checked on each tick because the held key may have changed or been
            // cleared since the runnable was scheduled.
            if (currentKey == null || currentKey.getCode() == Constants.CODE_SPACE || currentKey.getCode() == Constants.CODE_SPACE2) return;
            currentKey.onPressed();
            if (currentKey.isNeedTouchFeedback()) {
                invalidateKey(currentKey);
                synchronized (MainKeyboardView.this) {
                    for (Listener listener : listeners) {
                        listener.onLongPress(currentKey);
                    }
                }
            }
            // The runnable reposts itself, firing at 300, 600, 900 ms and onward, until
            // removeCallbacks in releaseKey or onUpKey stops it.
            longPressHandle.postDelayed(this, longPressDelay);
        }
    };
}
