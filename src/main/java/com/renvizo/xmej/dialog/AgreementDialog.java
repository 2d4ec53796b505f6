/*
 * Builds a modal agreement dialog. Chained setters store the title, message and button texts, and
 * onCreate copies them into the views. Taps on the two buttons and the two agreement links go to
 * two optional listener interfaces. The dialog never dismisses itself, so the caller's listener
 * decides what happens next. Because onCreate runs when the dialog is first shown, texts must be
 * set before then; setting them later only changes the stored fields.
 */
package com.renvizo.xmej.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.renvizo.xmej.R;

/**
 * 服务协议和隐私政策弹窗：标题、内容、两个协议链接、同意/拒绝按钮
 */
public class AgreementDialog extends Dialog {

    private TextView tv_title;
    private TextView tv_message;
    private TextView tv_server_agreement;
    private TextView tv_private_agreement;
    private Button btn_positive;
    private Button btn_negtive;

    private String title;
    private String message;
    private String positive;
    private String negtive;

    private OnClickBottomListener onClickBottomListener;
    private OnClickAgreementListener onClickAgreementListener;

    public AgreementDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because requesting a window feature after content
        // has been added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_agreement);
        // 只能通过按钮同意或拒绝
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        tv_title = findViewById(R.id.tv_agreement_title);
        tv_message = findViewById(R.id.tv_agreement_message);
        tv_server_agreement = findViewById(R.id.tv_server_agreement);
        tv_private_agreement = findViewById(R.id.tv_private_agreement);
        btn_positive = findViewById(R.id.btn_positive);
        btn_negtive = findViewById(R.id.btn_negtive);

        // Any text left unset is still null here, and TextView shows null as empty text.
        tv_title.setText(title);
        tv_message.setText(message);
        btn_positive.setText(positive);
        btn_negtive.setText(negtive);

        btn_positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Listeners are read at click time, so they may be set before or after show. A
                // null listener makes the tap do nothing.
                if (onClickBottomListener != null) {
                    onClickBottomListener.onPositiveClick();
                }
            }
        });
        btn_negtive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickBottomListener != null) {
                    onClickBottomListener.onNegtiveClick();
                }
            }
        });
        tv_server_agreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickAgreementListener != null) {
                    onClickAgreementListener.serverAgrClick();
                }
            }
        });
        tv_private_agreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickAgreementListener != null) {
                    onClickAgreementListener.privateAgrClick();
                }
            }
        });
    }

    /**
     * This overloads Dialog.setTitle(CharSequence) rather than overriding it. A String argument
     * binds here and only fills tv_title, not the window title.
     */
    public AgreementDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public AgreementDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public AgreementDialog setPositive(String positive) {
        this.positive = positive;
        return this;
    }

    public AgreementDialog setNegtive(String negtive) {
        this.negtive = negtive;
        return this;
    }

    /**
     * Returns this, like the text setters, so the dialog can be configured in one chain before
     * show().
     */
    public AgreementDialog setOnClickBottomListener(OnClickBottomListener onClickBottomListener) {
        this.onClickBottomListener = onClickBottomListener;
        return this;
    }

    public AgreementDialog setOnClickAgreementListener(OnClickAgreementListener onClickAgreementListener) {
        this.onClickAgreementListener = onClickAgreementListener;
        return this;
    }

    /**
     * The button handlers only call these methods, so an implementation must call dismiss() itself
     * if the dialog should close.
     */
    public interface OnClickBottomListener {
        /**
         * 点击同意
         */
        void onPositiveClick();

        /**
         * 点击拒绝
         */
        void onNegtiveClick();
    }

    public interface OnClickAgreementListener {
        /**
         * 点击《隐私政策》
         */
        void privateAgrClick();

        /**
         * 点击《服务协议》
         */
        void serverAgrClick();
    }
}
