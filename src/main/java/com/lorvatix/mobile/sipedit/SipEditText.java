/*
 * Binds an EditText to a SipKeyboard that is created lazily. Lifting a finger focuses the field
 * and shows the keyboard, while losing focus or leaving the window hides it. Showing,
 * getEncryptData and isInputMatchedRegex all go through getKeyboard, which builds the keyboard on
 * first use from the shared sipParams and a size derived from the screen. Hiding, querying and
 * clearing act only on a keyboard that already exists and skip it when none has been built yet.
 */
package com.lorvatix.mobile.sipedit;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.lorvatix.mobile.log.CodeException;
import com.lorvatix.mobile.log.MLog;
import com.lorvatix.mobile.sipkeyboard.SipKeyboard;
import com.lorvatix.mobile.sipkeyboard.SipKeyboardListener;
import com.lorvatix.mobile.sipkeyboard.SipParams;
import com.lorvatix.mobile.sipkeyboard.SipResult;
import com.lorvatix.mobile.utils.ScreenUtils;

/**
 * 使用安全键盘输入的输入框. 点击时弹出SipKeyboard(不弹出系统输入法), 键盘的输入回调由子类处理;
 * 输入框中只放显示用的文字, 输入内容由键盘的SipCryptor保管.
 * 键盘在第一次需要时按当时的SipParams创建, 所以参数应在弹出键盘前通过getSipParams()设置.
 */
public abstract class SipEditText extends EditText implements SipKeyboardListener {

    /**
     * 键盘参数
     */
    protected final SipParams sipParams = new SipParams();
    /**
     * 主线程Handler, 供子类延时刷新
     */
    protected final Handler sipHandler = new Handler(Looper.getMainLooper());
    /**
     * 键盘高度(像素)
     */
    protected int keyboardHeight;
    /**
     * 安全键盘, 第一次需要时创建
     */
    protected SipKeyboard keyboard;

    public SipEditText(Context context) {
        super(context);
        // Both constructors run init, so fields inflated from layout and fields built in code
        // behave the same.
        init();
    }

    public SipEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Stops the system input method from opening on focus, and turning off long click removes
        // the text selection and paste menu.
        setShowSoftInputOnFocus(false);
        setLongClickable(false);
    }

    /**
     * 键盘参数; 修改应在键盘创建(第一次弹出)之前进行
     */
    public SipParams getSipParams() {
        return sipParams;
    }

    /**
     * 输入的最大长度
     */
    public void setPasswordMaxLength(int maxLength) {
        // Like any sipParams change, this should happen before the keyboard is first built.
        sipParams.setMaxLength(maxLength);
    }

    /**
     * 是否输出密文
     */
    public boolean isEncryptState() {
        return sipParams.isEncrypt();
    }

    /**
     * 已输入的字符个数
     */
    public int getInputLength() {
        // Counts the displayed text, so it matches the real input length only while the display
        // holds one character per input.
        return getText().length();
    }

    /**
     * 弹出安全键盘
     */
    public void showSecurityKeyboard() {
        getKeyboard().showKeyboard();
    }

    /**
     * 隐藏安全键盘
     */
    public void hideSecurityKeyboard() {
        if (keyboard != null) {
            keyboard.dismissKeyboard();
        }
    }

    public boolean isKeyBoardShowing() {
        // False before the keyboard has ever been built.
        return keyboard != null && keyboard.isShowing();
    }

    /**
     * 输入结果: 加密(或摘要)后的输入内容和加密的客户端随机数; 不输出密文时为null
     *
     * @throws CodeException 输入长度小于最小长度, 或加密失败
     */
    public SipResult getEncryptData() throws CodeException {
        // Builds the keyboard if the field was never tapped, so this never fails just because the
        // keyboard does not exist yet.
        return getKeyboard().getEncryptData();
    }

    /**
     * 输入内容是否匹配校验正则表达式(SipParams.getMatchRegex)
     */
    public boolean isInputMatchedRegex() throws CodeException {
        return getKeyboard().isInputMatchedRegex();
    }

    /**
     * 清空输入
     */
    public void clear() {
        if (keyboard != null) {
            try {
                keyboard.clear();
            } catch (CodeException e) {
                // A CodeException from the keyboard is only logged; the displayed text is still
                // cleared below.
                MLog.traceError("error in SipEditText.clear(): CodeException:" + e.getCode() + e.getMessage());
            }
        }
        // Runs even when no keyboard exists, so the display is emptied in every case.
        setText("");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Normal EditText touch handling runs first and its return value is kept; the keyboard is
        // only added on top.
        boolean handled = super.onTouchEvent(event);
        // Acting on the up event shows the keyboard once per tap; a disabled field still gets
        // normal touch handling but no keyboard.
        if (event.getAction() == MotionEvent.ACTION_UP && isEnabled()) {
            requestFocus();
            showSecurityKeyboard();
        }
        return handled;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (!focused) {
            // Losing focus, for example to another field, dismisses this field's keyboard.
            hideSecurityKeyboard();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Hidden before super detaches the view, so the keyboard is not left showing after the
        // field leaves the window.
        hideSecurityKeyboard();
        super.onDetachedFromWindow();
    }

    private SipKeyboard getKeyboard() {
        if (keyboard == null) {
            // The first element of the size is passed first and the second is passed second; the
            // second is also kept as keyboardHeight for subclasses.
            int[] size = ScreenUtils.getKeyBoardWH(getContext());
            keyboardHeight = size[1];
            keyboard = new SipKeyboard(getContext(), this, size[0], size[1], sipParams);
        }
        return keyboard;
    }
}
