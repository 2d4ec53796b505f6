/*
 * A password field built from an inflated row holding a left icon, an EditText, a clear button and
 * an eye toggle. Listeners on the EditText keep the clear button in step with text and focus,
 * unless setCleanImageVisible(false) has turned that off. While the view is attached, the text
 * watcher also forwards each change to an optional OnTextChangedListener. The eye toggle flips
 * between masked and plain text, and input filters live in a list here that is pushed to the
 * EditText as a whole on each change.
 */
package com.renvizo.xmej.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.renvizo.xmej.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TFPasswordInputView extends LinearLayout {

    private static final String TAG = TFPasswordInputView.class.getSimpleName();
    private ImageView leftImage, cleanImage, eyeImage;
    private EditText textInput;
    private View rootView;
    private Drawable showPwdEyeDrawable, hidePwdEyeDrawable;

    /**
     * Set by setCleanImageVisible(false). While it is true, neither the text watcher nor the focus
     * listener changes the clear button.
     */
    private boolean notShowCleanImage = false;
    /**
     * False means masked text; each eye tap flips it after swapping the transformation.
     */
    private boolean showPasswordStatus = false;

    /**
     * This view owns the filter list, and every change rewrites the EditText's full filter array
     * from it.
     */
    private final List<InputFilter> filters = new ArrayList<>();
    /**
     * Kept so setMaxLength can remove its previous length filter; it is null until the first call.
     */
    private InputFilter.LengthFilter lengthFilter;

    private OnTextChangedListener onTextChangedListener;

    private TextWatcher inputTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (onTextChangedListener != null) {
                onTextChangedListener.onTextChanged(s, start, before, count);
            }

            if (notShowCleanImage)
                return;

            // The clear button follows the text. It is shown once there is any text and hidden
            // when the text becomes empty, for example after the clear button empties it.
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

    private OnFocusChangeListener inputFocusListener = (view, hasFocus) -> {
        // Marks the whole inflated row selected while the EditText has focus, so a selector
        // background on the row can react.
        rootView.setSelected(hasFocus);

        if (notShowCleanImage)
            return;

        // On losing focus the clear button hides, even if text remains.
        if (hasFocus && !TextUtils.isEmpty(textInput.getText().toString())) {
            cleanImage.setVisibility(VISIBLE);
        } else {
            cleanImage.setVisibility(GONE);
        }
    };

    private OnClickListener eyeClickListener = view -> {
        // Before setEyeImage is called both eye drawables are null, so a tap leaves the eye icon
        // empty.
        if (showPasswordStatus) {
            textInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            eyeImage.setImageDrawable(hidePwdEyeDrawable);
        } else {
            textInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            eyeImage.setImageDrawable(showPwdEyeDrawable);
        }
        // Puts the cursor back at the end of the text after the display change.
        textInput.setSelection(textInput.length());
        showPasswordStatus = !showPasswordStatus;
    };

    public TFPasswordInputView(Context context) {
        this(context, null);
    }

    public TFPasswordInputView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TFPasswordInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The row is inflated with this view as parent so its layout params apply, then added as
        // the only child. Backgrounds and the selected state are applied to this row.
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.view_et_password, this, false);
        addView(rootView);

        leftImage = findViewById(R.id.iv_left);
        cleanImage = findViewById(R.id.iv_clean);
        eyeImage = findViewById(R.id.iv_eye);
        textInput = findViewById(R.id.et_input);

        cleanImage.setVisibility(GONE);

        // Setting empty text goes through the watcher, which hides the button again while the view
        // is attached.
        cleanImage.setOnClickListener(view -> textInput.setText(""));
        textInput.setOnFocusChangeListener(inputFocusListener);
        eyeImage.setOnClickListener(eyeClickListener);
    }

    /**
     * Any listener passed here is dropped, so the outer view never gets one.
     */
    @Override
    @Deprecated
    public void setOnClickListener(OnClickListener onClickListener) {

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The watcher is added on attach and removed on detach, so re-attaching never registers it
        // twice. Text set while detached, such as setText before the view is shown, reaches
        // neither the listener nor the clear button.
        textInput.addTextChangedListener(inputTextWatcher);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        textInput.removeTextChangedListener(inputTextWatcher);
    }

    public void setLeftImage(int resId) {
        setImage(leftImage, resId);
    }

    public void setCleanImage(int resId) {
        setImage(cleanImage, resId);
    }

    public void setEyeImage(int showPwdResId, int hidePwdResId) {
        showPwdEyeDrawable = ContextCompat.getDrawable(getContext(), showPwdResId);
        hidePwdEyeDrawable = ContextCompat.getDrawable(getContext(), hidePwdResId);
        // The eye starts on the hide drawable, matching the masked state.
        setImage(eyeImage, hidePwdResId);
    }

    public void setLeftImageVisible(boolean visible) {
        leftImage.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Showing the button here does not wait for text. The flag decides whether the watcher and
     * focus listener manage it afterwards.
     */
    public void setCleanImageVisible(boolean visible) {
        cleanImage.setVisibility(visible ? VISIBLE : GONE);
        notShowCleanImage = !visible;
    }

    public void setEyeImageVisible(boolean visible) {
        eyeImage.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setText(CharSequence text) {
        textInput.setText(text);
    }

    public void setTextSize(int unit, float size) {
        textInput.setTextSize(unit, size);
    }

    public void setTextColor(int textColor) {
        textInput.setTextColor(textColor);
    }

    public void setHintText(CharSequence hintText) {
        textInput.setHint(hintText);
    }

    public void setHintTextColor(int textColor) {
        textInput.setHintTextColor(textColor);
    }

    public void setInputType(int inputType) {
        textInput.setInputType(inputType);
    }

    /**
     * Only this view's last length filter is replaced: setMaxLength(6) then setMaxLength(8) leaves
     * one limit of 8 beside any other added filters. Removing null on the first call changes
     * nothing.
     */
    public void setMaxLength(int maxLength) {
        filters.remove(lengthFilter);
        lengthFilter = new InputFilter.LengthFilter(maxLength);
        addFilters(lengthFilter);
    }

    public void addFilters(InputFilter... filters) {
        Collections.addAll(this.filters, filters);
        // setFilters replaces the EditText's whole array, so filters set on it from elsewhere,
        // such as a maxLength in the layout, are dropped.
        textInput.setFilters(this.filters.toArray(new InputFilter[0]));
    }

    public void removeFilter(InputFilter filter) {
        // Removes one matching entry and reapplies the rest.
        this.filters.remove(filter);
        textInput.setFilters(this.filters.toArray(new InputFilter[0]));
    }

    @Override
    public void setBackground(Drawable background) {
        // Both background setters style the inner row, because the outer view only holds it. One
        // from the layout file comes from the base constructor before init and stays on this view.
        if (rootView == null) {
            super.setBackground(background);
        } else {
            rootView.setBackground(background);
        }
    }

    @Override
    public void setBackgroundResource(int backgroundResId) {
        // There is no before-init branch here, so this must not run until init has created
        // rootView.
        rootView.setBackgroundResource(backgroundResId);
    }

    public CharSequence getText() {
        return textInput.getText();
    }

    public void requestInputFocus() {
        super.requestFocus();
        // After focusing, asks the input method to show the keyboard for the inner EditText, and
        // skips this when no manager is available.
        InputMethodManager inputMethodManager = ContextCompat.getSystemService(getContext(), InputMethodManager.class);
        if (inputMethodManager != null) {
            inputMethodManager.showSoftInput(textInput, 0);
        }
    }

    public void setOnTextChangedListener(OnTextChangedListener onTextChangedListener) {
        this.onTextChangedListener = onTextChangedListener;
    }

    private void setImage(ImageView imageView, int resId) {
        imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), resId));
    }

    public interface OnTextChangedListener {
        void onTextChanged(CharSequence s, int start, int before, int count);
    }
}
