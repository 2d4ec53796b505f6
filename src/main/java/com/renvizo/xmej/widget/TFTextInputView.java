/*
 * Provides a text field with an optional left icon and a clear icon that appears while the field
 * has text. init inflates the child layout and wires the clear icon to empty the field. It also
 * attaches a text watcher and a focus listener, both of which toggle the clear icon unless
 * notShowCleanImage is set. The watcher is attached once in init and stays for the view's whole
 * life. Background calls are redirected to the inflated child layout once it exists.
 */
package com.renvizo.xmej.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.renvizo.xmej.R;
import com.renvizo.xmej.network.ApiFactory;
import com.renvizo.xmej.network.ProgressSubscriber;
import com.renvizo.xmej.network.SubscriberOnNextListener;

import java.util.HashMap;

public class TFTextInputView extends LinearLayout {
    private ImageView cleanImage;
    private ImageView leftImage;
    private EditText textInput;
    private View rootView;
    /**
     * Set by setCleanImageVisibility(GONE); while true, the watcher and focus listener leave the
     * clear icon as the caller set it.
     */
    private boolean notShowCleanImage = false;

    public TFTextInputView(Context context) {
        this(context, null);
    }

    public TFTextInputView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TFTextInputView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {
        // 加载布局
        rootView = LayoutInflater.from(getContext())
                .inflate(R.layout.view_et_with_clean_icon, this, false);
        addView(rootView);

        leftImage = findViewById(R.id.iv_left);
        cleanImage = findViewById(R.id.iv_clean);
        textInput = findViewById(R.id.et_input);
        cleanImage.setVisibility(GONE);
        cleanImage.setOnClickListener(view -> textInput.setText(""));

        // Added here rather than on attach, so it also fires for text set before the view enters a
        // window.
        textInput.addTextChangedListener(textWatcher);
        textInput.setOnFocusChangeListener((v, hasFocus) -> {
            // The root layout's selected state mirrors the field's focus.
            rootView.setSelected(hasFocus);
            if (notShowCleanImage) return;

            // The clear icon is shown only for a focused, non-empty field.
            if (hasFocus && !TextUtils.isEmpty(textInput.getText().toString())) {
                cleanImage.setVisibility(VISIBLE);
            } else {
                cleanImage.setVisibility(GONE);
            }
        });

        ApiFactory.getInstance().post("", new HashMap<>(), Object.class,
                new ProgressSubscriber<>(new SubscriberOnNextListener<Object>() {
                    @Override
                    public void onError(int status, String msg) {

                    }

                    @Override
                    public void onNext(Object o) {

                    }
                }, getContext()));
    }

    public void setLeftImage(int resId) {
        setImage(leftImage, resId);
    }

    public void setCleanImage(int resId) {
        setImage(cleanImage, resId);
    }

    public void setLeftImageVisibility(int visibility) {
        leftImage.setVisibility(visibility);
    }

    public void setCleanImageVisibility(int visibility) {
        cleanImage.setVisibility(visibility);
        // Only GONE turns off the automatic toggling; INVISIBLE is applied, but the next text or
        // focus change can show the icon again.
        notShowCleanImage = (visibility == GONE);
    }

    public void setHintText(CharSequence hintText) {
        textInput.setHint(hintText);
    }

    public void setTextColor(int textColor) {
        textInput.setTextColor(textColor);
    }

    public void setTextSize(int unit, float valueInPixels) {
        textInput.setTextSize(unit, valueInPixels);
    }

    public void setTextInputType(int type) {
        textInput.setInputType(type);
    }

    public CharSequence getText() {
        return textInput.getText();
    }

    @Override
    public void setBackground(Drawable background) {
        // The background is applied to the inflated child layout, not to this outer layout. One
        // from the layout file comes from the base constructor before init and stays on this layout.
        if (rootView == null) {
            super.setBackground(background);
        } else {
            rootView.setBackground(background);
        }
    }

    @Override
    public void setBackgroundResource(int resid) {
        // No null check on rootView here, unlike setBackground.
        rootView.setBackgroundResource(resid);
    }

    /**
     * Ignored, so no click listener can be set on the outer layout.
     */
    @Override
    @Deprecated
    public void setOnClickListener(OnClickListener l) { }

    private void setImage(ImageView imageView, int resId) {
        Drawable drawable = ContextCompat.getDrawable(getContext(), resId);
        imageView.setImageDrawable(drawable);
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (notShowCleanImage) return;

            // Follows the text whatever the focus, so typing shows the icon and clearing the text
            // hides it.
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
}
