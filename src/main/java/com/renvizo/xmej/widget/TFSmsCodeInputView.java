/*
 * Provides a code-entry field paired with a get-code button that counts down before it can be
 * pressed again. init inflates the child layout and wires the clear icon, the focus listener and
 * the button click, which is passed to the registered OnGetCodeButtonClickListener. startCountDown
 * builds a WaitCountDownTimer that disables the button and rewrites its label each second. The
 * timer reports its end through finishListener, which clears timerRunning. The text watcher is
 * attached only while the view is in a window, and detaching cancels any countdown and re-enables
 * the button.
 */
package com.renvizo.xmej.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.renvizo.xmej.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 自定义的验证码输入框样式
 */
public class TFSmsCodeInputView extends LinearLayout {
    private EditText textInput;// 文本输入框
    private Button btnGetCode;// 获取验证码的按钮
    private ImageView cleanImage;// 清空文本框的按钮
    private ImageView leftImage;// 左侧图标

    /**
     * 输入长度限制
     */
    private InputFilter.LengthFilter lengthFilter;
    /**
     * 隐藏清空按钮
     */
    private boolean notShowCleanImage = false;
    /**
     * Owns the whole filter set for the field; each change replaces the field's filters with this
     * list, so filters set on the field some other way are dropped on the next change.
     */
    private final List<InputFilter> filters = new ArrayList<>();
    private View rootView;// 根布局
    /**
     * Countdown length in seconds, read only when startCountDown builds a timer, so changing it
     * does not affect a countdown already running.
     */
    private int waitTimeout = 60;// 等待时长
    private WaitCountDownTimer countDownTimer;// 倒计时
    /**
     * Guards startCountDown; set there, and cleared by resetTimer and by finishListener when the
     * timer ends.
     */
    private boolean timerRunning = false;// 是否正在计时

    /**
     * Handed to each timer, which may call it twice near the end (from the zero-second tick and
     * from onFinish); that does no harm since it only clears the flag.
     */
    private OnCountDownFinishListener finishListener = () -> timerRunning = false;
    private OnTextChangedListener onTextChangedListener;
    private OnGetCodeButtonClickListener onGetCodeButtonClickListener;

    public TFSmsCodeInputView(Context context) {
        this(context, null);
    }

    public TFSmsCodeInputView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TFSmsCodeInputView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {
        // 加载布局
        rootView = LayoutInflater.from(getContext())
                .inflate(R.layout.view_et_sms_code, this, false);
        addView(rootView);

        leftImage = findViewById(R.id.iv_left);
        cleanImage = findViewById(R.id.iv_clean);
        textInput = findViewById(R.id.et_input);
        btnGetCode = findViewById(R.id.btn_get);

        // Focus drives both the selected state of the root layout and the visibility of the clear
        // icon.
        textInput.setOnFocusChangeListener(inputFocusListener);
        cleanImage.setVisibility(GONE);
        // Clearing the text fires the watcher, which hides this icon again while the view is
        // attached.
        cleanImage.setOnClickListener(view -> textInput.setText(""));

        // 按钮点击事件
        btnGetCode.setOnClickListener(v -> {
            // A click with no listener registered does nothing, and the countdown is not started
            // here; the listener has to call startCountDown itself.
            if (null != onGetCodeButtonClickListener) {
                onGetCodeButtonClickListener.onClick((Button) v);
            }
        });
    }

    public void setGetCodeButtonEnabled(boolean enabled) {
        this.btnGetCode.setEnabled(enabled);
    }

    public void setOnGetCodeButtonClickListener(
            OnGetCodeButtonClickListener onGetCodeButtonClickListener) {
        this.onGetCodeButtonClickListener = onGetCodeButtonClickListener;
    }

    /**
     * 设置等待超时时长
     *
     * @param waitTimeout 超时时长
     */
    public void setWaitTimeoutInSeconds(int waitTimeout) {
        this.waitTimeout = waitTimeout;
    }

    public void startCountDown() {
        // Only one countdown at a time: callers must call resetTimer or wait for the timer to end
        // before starting another.
        if (timerRunning) throw new IllegalStateException("Count down timer is running");

        // Drops any finished timer object and restores the button before the new timer takes it
        // over.
        resetTimer();

        // With the default waitTimeout of 60 the timer runs for 60000 ms with a 1000 ms tick.
        countDownTimer = new WaitCountDownTimer(waitTimeout, getContext(), btnGetCode, finishListener);
        countDownTimer.start();

        timerRunning = true;
    }

    /**
     * 重置计时器
     */
    public void resetTimer() {
        // Cleared first so startCountDown can run again as soon as this returns.
        timerRunning = false;

        if (null != countDownTimer) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        // Only a disabled button is restored, so a label the caller set on an enabled button is
        // kept.
        if (!btnGetCode.isEnabled()) {
            btnGetCode.setText(R.string.login_activity_get_sms_code);
            btnGetCode.setEnabled(true);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The watcher is attached only while in a window; text set while detached reaches neither
        // onTextChangedListener nor the clear icon.
        textInput.addTextChangedListener(inputTextWatcher);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        textInput.removeTextChangedListener(inputTextWatcher);

        if (null != countDownTimer) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        // The running flag and the button are reset too, so a countdown can start again once the
        // view is back in a window.
        resetTimer();
    }

    /**
     * 设置左侧图标
     *
     * @param resId 资源id
     */
    public void setLeftImage(int resId) {
        setImage(leftImage, resId);
    }

    /**
     * 设置清除文本按钮
     *
     * @param resId 资源id
     */
    public void setCleanImage(int resId) {
        setImage(cleanImage, resId);
    }

    /**
     * 设置左侧图标是否可见
     *
     * @param visible 设置是否可见
     */
    public void setLeftImageVisible(boolean visible) {
        leftImage.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * 设置清空图标是否可见
     *
     * @param visible 设置是否可见
     */
    public void setCleanImageVisible(boolean visible) {
        cleanImage.setVisibility(visible ? VISIBLE : GONE);
        // Remembered so the watcher and focus listener stop showing the icon; passing true lets
        // them manage it again.
        notShowCleanImage = !visible;
    }

    /**
     * 设置输入框的文本内容
     *
     * @param text 文本
     */
    public void setText(CharSequence text) {
        textInput.setText(text);
    }

    /**
     * 设置输入框文本的字体大小
     *
     * @param unit value的单位，可选单位TypedValue.COMPLEX_UNIT_*
     */
    public void setTextSize(int unit, float value) {
        textInput.setTextSize(unit, value);
    }

    /**
     * 设置字体颜色
     *
     * @param textColor 字体颜色
     */
    public void setTextColor(int textColor) {
        textInput.setTextColor(textColor);
    }

    /**
     * 设置输入框的提示文本
     *
     * @param hintText 提示文本
     */
    public void setHintText(CharSequence hintText) {
        textInput.setHint(hintText);
    }

    /**
     * 设置输入框的提示文本颜色
     *
     * @param color 提示文本字体颜色
     */
    public void setHintTextColor(int color) {
        textInput.setHintTextColor(color);
    }

    /**
     * 设置输入框的类型
     *
     * @param inputType 输入框类型：可选值InputType.TYPE_CLASS_*
     */
    public void setInputType(int inputType) {
        textInput.setInputType(inputType);
    }

    /**
     * 设置输入框长度限制
     *
     * @param maxLength 最大长度
     */
    public void setMaxLength(int maxLength) {
        // The first call removes null and finds nothing; later calls swap out the old length
        // filter so only the newest limit applies, e.g. setMaxLength(6) then setMaxLength(4)
        // leaves a single 4-character filter.
        filters.remove(lengthFilter);
        lengthFilter = new InputFilter.LengthFilter(maxLength);
        addFilters(lengthFilter);
    }

    /**
     * 添加过滤器
     *
     * @param inputFilter 要添加的过滤器
     */
    public void addFilters(InputFilter... inputFilter) {
        // Duplicates are kept, and the field gets a fresh array built from the whole list.
        Collections.addAll(filters, inputFilter);
        textInput.setFilters(filters.toArray(new InputFilter[0]));
    }

    /**
     * 删除过滤器
     *
     * @param inputFilter 自定义过滤器
     */
    public void removeFilter(InputFilter inputFilter) {
        // Removes only the first equal entry, so a filter added twice stays in once.
        filters.remove(inputFilter);
        textInput.setFilters(filters.toArray(new InputFilter[0]));
    }

    @Override
    public void setBackground(Drawable background) {
        // The background goes on the inflated child layout, not on this outer layout. One from the
        // layout file comes from the base constructor before init and stays on this layout.
        if (rootView == null) {
            super.setBackground(background);
        } else {
            rootView.setBackground(background);
        }
    }

    @Override
    public void setBackgroundResource(int resid) {
        // Goes straight to the child layout, with no null check on rootView like the one
        // setBackground has.
        rootView.setBackgroundResource(resid);
    }

    /**
     * Ignored, so no click listener can be attached to the outer layout; the button and the icons
     * take their own listeners.
     */
    @Override
    @Deprecated
    public void setOnClickListener(OnClickListener l) { }

    public CharSequence getText() {
        return textInput.getText();
    }

    /**
     * 申请获取输入焦点
     */
    public void requestInputFocus() {
        // Focus is requested on this layout, then the keyboard is asked for on the inner field;
        // nothing is shown if the input method service is unavailable.
        requestFocus();
        InputMethodManager inputMethodManager = ContextCompat.getSystemService(getContext(),
                InputMethodManager.class);
        if (null != inputMethodManager) {
            inputMethodManager.showSoftInput(textInput, 0);
        }
    }

    /**
     * 添加输入框文本变化监听器
     *
     * @param textChangedListener 监听器
     */
    public void setOnTextChangedListener(OnTextChangedListener textChangedListener) {
        this.onTextChangedListener = textChangedListener;
    }

    private void setImage(ImageView imageView, int resId) {
        Drawable drawable = ContextCompat.getDrawable(getContext(), resId);
        imageView.setImageDrawable(drawable);
    }

    /**
     * 自定义CountDownTimer倒计时
     */
    static class WaitCountDownTimer extends CountDownTimer {
        /**
         * Tick period in milliseconds, one tick per displayed second.
         */
        private static final int interval = 1000;
        private Context context;
        private Button target;
        private OnCountDownFinishListener listener;


        WaitCountDownTimer(int seconds, Context context, Button target, OnCountDownFinishListener listener) {
            // seconds * 1000 is computed in int before widening to long, so the usable range goes
            // up to 2147483 seconds.
            super(seconds * 1000, interval);
            this.context = context;
            this.target = target;
            this.listener = listener;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Whole seconds left, rounded down: 59990 ms shows 59, and any value under 1000 ms
            // gives 0.
            int seconds = (int) (millisUntilFinished / 1000);
            // At zero the button is restored at once, since a tick may still arrive with less than
            // one second left before onFinish runs.
            if (seconds == 0) {
                target.setText(R.string.login_activity_get_sms_code);
                target.setEnabled(true);
                listener.onFinish();
            } else {
                // Kept disabled on every tick and labelled with the remaining seconds through the
                // format string.
                target.setEnabled(false);
                target.setText(context.getString(R.string.login_activity_get_sms_code_again, seconds));
            }
        }

        @Override
        public void onFinish() {
            // If the zero-second tick already re-enabled the button its label is left alone; the
            // listener is called either way.
            if (!target.isEnabled()) {
                target.setText(R.string.login_activity_get_sms_code);
                target.setEnabled(true);
            }
            listener.onFinish();
        }
    }

    /**
     * 获取验证码按钮点击事件
     */
    public interface OnGetCodeButtonClickListener {
        void onClick(Button button);
    }

    interface OnCountDownFinishListener {
        void onFinish();
    }

    public interface OnTextChangedListener {
        void onTextChanged(CharSequence s, int start, int before, int count);
    }

    private TextWatcher inputTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (null != onTextChangedListener) {
                onTextChangedListener.onTextChanged(s, start, before, count);
            }
            // The caller's listener runs first, so it still hears changes when the caller has
            // hidden the clear icon.
            if (notShowCleanImage) return;

            // Here visibility follows the text alone, even without focus.
            if (TextUtils.isEmpty(s)) {
                cleanImage.setVisibility(GONE);
            } else {
                cleanImage.setVisibility(VISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private OnFocusChangeListener inputFocusListener = (v, hasFocus) -> {
        rootView.setSelected(hasFocus);
        if (notShowCleanImage) return;

        // The icon is shown only for non-empty text in a focused field; losing focus hides it even
        // when there is text.
        if (hasFocus && !TextUtils.isEmpty(textInput.getText().toString())) {
            cleanImage.setVisibility(VISIBLE);
        } else {
            cleanImage.setVisibility(GONE);
        }
    };
}
