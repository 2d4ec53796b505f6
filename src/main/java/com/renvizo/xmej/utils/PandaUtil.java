/*
 * Static helpers for the app shell: the consent dialog on the welcome screen, transparent status
 * bars, reading the installed version, keeping the logged-in user as JSON in the default_prefs
 * store, comparing dotted version strings, and taking the pinyin initial of a name. The user
 * methods share the login_user key. clearUserInfo writes an empty string, which getUserInfo then
 * reports as null.
 */
package com.renvizo.xmej.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SPUtils;
import com.renvizo.xmej.dialog.AgreementDialog;
import com.renvizo.xmej.entity.LoginResult;
import com.renvizo.xmej.module.home.WelcomeActivity;
import com.renvizo.xmej.module.web.NormalWebActivity;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 系统相关方法
 */
public class PandaUtil {

    public static String TAG = "PandaUtil";

    public static String[] LETTERS = new String[]{
            "A", "B", "C", "D", "E", "F", "G",
            "H", "I", "J", "K", "L", "M", "N",
            "O", "P", "Q", "R", "S", "T", "U",
            "V", "W", "X", "Y", "Z", "#"};


    /**
     * context must be the WelcomeActivity itself, or the cast throws ClassCastException. Accepting
     * saves isFist as false, closes the dialog and calls goLogin; declining closes the dialog and
     * finishes the activity. Both agreement links open NormalWebActivity with a title and a path
     * extra and leave the dialog showing.
     */
    public static void showAgreement(Context context) {
        WelcomeActivity welcomeActivity = (WelcomeActivity) context;
        AgreementDialog agreementDialog = new AgreementDialog(context);

        agreementDialog.setTitle("服务协议和隐私政策")
                .setPositive("同意")
                .setNegtive("暂不使用")
                .setMessage("请你务必审慎阅读、充分理解\"服务协议\"和\"隐私政策\"各条款,包括但不限于:\n\r为了向你提供即时通讯、内容分享等服务,我们需要手机你的设备信息、操作日志等个人信息。你可以在\"设置\"中查看、变更、删除个人信息并管理你的授权。\n你可阅读《服务协议》和《隐私政策》了解详细信息。如你同意,请点击\"同意\"开始接受我们的服务。");
        agreementDialog.setOnClickBottomListener(new AgreementDialog.OnClickBottomListener() {
                    @Override
                    public void onPositiveClick() {
                        //同意协议
                        SPUtils.getInstance("default_prefs").put("isFist", false);
                        agreementDialog.dismiss();
                        welcomeActivity.goLogin();
                    }

                    @Override
                    public void onNegtiveClick() {
                        //拒绝协议 退出程序
                        agreementDialog.dismiss();
                        welcomeActivity.finish();
                    }
                })
                .setOnClickAgreementListener(new AgreementDialog.OnClickAgreementListener() {
                    @Override
                    public void privateAgrClick() {
                        //隐私协议
                        Intent intent = new Intent(welcomeActivity, NormalWebActivity.class);
                        intent.putExtra("title", "隐私政策");
                        intent.putExtra("path", "http://app-host.example:8080/ehomeh5/#/familyContrl/privacy");
                        welcomeActivity.startActivity(intent);
                    }

                    @Override
                    public void serverAgrClick() {
                        //服务协议
                        Intent intent = new Intent(welcomeActivity, NormalWebActivity.class);
                        intent.putExtra("title", "服务协议");
                        intent.putExtra("path", "http://app-host.example:8080/ehomeh5/#/familyContrl/service");
                        welcomeActivity.startActivity(intent);
                    }
                }).show();
    }

    /**
     * 设置沉浸式状态栏，状态栏透明
     */
    public static void fullScreen(Activity activity) {
        // Below API 19 the window is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = activity.getWindow();
                View decorView = window.getDecorView();
                // From API 21 the content is laid out behind the status bar, and
                // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for the transparent status bar color
                // to take effect.
                int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                decorView.setSystemUiVisibility(option);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.TRANSPARENT);
            } else {
                // API 19 and 20 have no status bar color setter, so the translucent status flag is
                // added to the window attributes instead.
                Window window = activity.getWindow();
                WindowManager.LayoutParams attributes = window.getAttributes();
                int flagTranslucentStatus = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
                attributes.flags |= flagTranslucentStatus;
                window.setAttributes(attributes);
            }
        }
    }

    //版本名
    public static String GetClientVersionName(Context context) {
        PackageManager pm = context.getPackageManager();
        String versionName = "";
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            // Returns "" when the package lookup fails; String.valueOf turns a null versionName
            // into the text "null".
            versionName = String.valueOf(pi.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }
    //版本号
    public static int GetClientVersion(Context context) {
        PackageManager pm = context.getPackageManager();
        int versionCode = 0;
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            // Stays 0 if the package lookup fails.
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public static void saveUserInfo(LoginResult.User user) {
        String userStr = GsonUtils.toJson(user);
        SPUtils.getInstance("default_prefs").put("login_user", userStr);
    }

    public static LoginResult.User getUserInfo() {
        String userStr = SPUtils.getInstance("default_prefs").getString("login_user");
        // Missing and cleared entries both read as empty, so either case yields null.
        if (TextUtils.isEmpty(userStr)) {
            LogUtils.dTag(TAG, "用户信息为空");
            return null;
        }

        return GsonUtils.fromJson(userStr, LoginResult.User.class);

    }

    public static void clearUserInfo() {
        SPUtils.getInstance("default_prefs").put("login_user", "");
    }

    /**
     * 判断v1版本是否小于v2版本
     *
     * @param v1 要判断版本名称
     * @param v2 要判断版本名称
     * @return true v1小于v2
     */
    public static boolean checkVersionMini(String v1, String v2) {

        // Empty or null input on either side counts as not older.
        if (TextUtils.isEmpty(v1) || TextUtils.isEmpty(v2)) {
            return false;
        }

        if (v1.equals(v2)) {
            return false;
        }

        String[] version1 = v1.split("\\.");
        String[] version2 = v2.split("\\.");

        // The shared leading segments are compared numerically first. For "1.2" against "1.10", 10
        // > 2 returns true, where a text comparison would not.
        int index = version1.length < version2.length ? version1.length : version2.length;

        for (int i = 0; i < index; i++) {
            // Each segment must be a plain integer; a segment such as "0-beta" makes parseInt
            // throw NumberFormatException.
            if (Integer.parseInt(version2[i]) > Integer.parseInt(version1[i])) {
                return true;
            }
            if (Integer.parseInt(version2[i]) < Integer.parseInt(version1[i])) {
                return false;
            }
        }

        // If the common part is equal, v1 is older only when v2 has an extra segment above zero.
        // "1.2" vs "1.2.1" is true and "1.2" vs "1.2.0" is false, while a longer v1 such as
        // "1.2.1" vs "1.2" falls through to false.
        for (int i = index; i < version2.length; i++) {
            if (Integer.parseInt(version2[i]) > 0) {
                return true;
            }
        }

        return false;
    }

    public static String getFirstZiMu(String chinese) {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        //输出设置，大小写，音标方式,转换成字符串
        format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        StringBuilder pinyinStringBuilder = new StringBuilder();

        char[] charArray = chinese.trim().toCharArray();
        String[] pinyinChar;
        try {
            for (char c : charArray) {
                // Characters are converted while they are Chinese, and a character with several
                // readings uses the first one. The first other character appends "#" and stops the
                // loop.
                if (Character.toString(c).matches("[\\u4E00-\\u9FA5]+")) {
                    pinyinChar = PinyinHelper.toHanyuPinyinStringArray(c, format);
                    pinyinStringBuilder.append(pinyinChar[0].charAt(0));
                } else {
                    pinyinStringBuilder.append("#");
                    break;
                }
            }
        } catch (BadHanyuPinyinOutputFormatCombination badHanyuPinyinOutputFormatCombination) {
            badHanyuPinyinOutputFormatCombination.printStackTrace();
        }

        //名称为空时归入 "#"
        return pinyinStringBuilder.append("#").substring(0, 1);
    }

}
