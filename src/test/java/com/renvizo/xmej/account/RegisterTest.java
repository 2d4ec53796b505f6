package com.renvizo.xmej.account;

import static com.renvizo.xmej.account.AppSteps.await;
import static com.renvizo.xmej.account.AppSteps.click;
import static com.renvizo.xmej.account.AppSteps.toastText;
import static com.renvizo.xmej.account.AppSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvizo.xmej.R;
import com.renvizo.xmej.TestBackend;
import com.renvizo.xmej.entity.LoginResult;
import com.renvizo.xmej.module.login.activity.LoginActivity;
import com.renvizo.xmej.module.register.activity.RegisterActivity;
import com.renvizo.xmej.utils.PandaUtil;

import backend.BackendServer;
import io.reactivex.Flowable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.net.ConnectException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Job 7, registration, and the pinyin-sorted pickers with their letter bar. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        TestBackend.start();
    }

    /** Lets the clock run on, as a user takes time before the next step (the screens post delayed focus requests). */
    static void pause() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Taps "获取验证码" of the screen's SMS field and waits for the code the stand-in issues to the phone. */
    static String getCode(Activity activity, String phone) throws InterruptedException {
        String before = BackendServer.lastCode(phone);
        activity.findViewById(R.id.et_sms_code).findViewById(R.id.btn_get).performClick();
        await("SMS code for " + phone, () -> BackendServer.lastCode(phone) != null && !BackendServer.lastCode(phone).equals(before));
        return BackendServer.lastCode(phone);
    }

    /** The rows of the screen's list once loaded, laid out; the texts of their textId views, top to bottom. */
    static List<View> rows(Activity activity, int textId, List<String> texts) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.recycle_view);
        await("list", () -> list.getAdapter().getItemCount() > 0);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return rows;
    }

    /** Opens a picker from the house-info screen, checks the order it shows and picks one entry. */
    static void pick(Activity activity, int row, List<String> expected, String choice) throws InterruptedException {
        click(activity, row);
        List<String> names = new ArrayList<>();
        List<View> rows = rows(activity, R.id.tv_name, names);
        assertEquals(expected, names);
        rows.get(names.indexOf(choice)).performClick();
        pause();
    }

    /** From login's register tab, with the code sent to phone, to the set-password screen with a password typed. */
    static RegisterActivity passwordScreen(String phone) throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.btn_tab_register);
        type(login, R.id.et_login_phone, phone);
        type(login, R.id.et_sms_code, getCode(login, phone));
        click(login, R.id.btn_user_login);
        await("register screen", () -> shadowOf(login).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(RegisterActivity.Companion.getFINISH_VERIFICATION(), started.requestCode);
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, started.intent).setup().get();
        pause();
        type(register, R.id.et_pwd, "secret88");
        return register;
    }

    /** Job 7: code check, password, automatic login, identity, the four pickers, reserved phone with its code, submit: RESULT_OK. */
    @Test
    public void registerAuthenticatesChosenRoom() throws Exception {
        String phone = "13912340007";
        RegisterActivity register = passwordScreen(phone);
        click(register, R.id.btn_confirm);
        await("identity choice after the automatic login", () -> register.findViewById(R.id.tv_owner) != null);
        assertEquals(phone, PandaUtil.getUserInfo().getMobile());
        click(register, R.id.tv_owner);

        pick(register, R.id.rl_city, List.of("北京市", "成都市", "广州市", "杭州市", "苏州市"), "杭州市");
        pick(register, R.id.rl_lou_pan, List.of("滨江花城", "翠苑小区", "金色家园", "西溪诚园", "阳光花园"), "翠苑小区");
        pick(register, R.id.rl_unit, List.of("二单元", "三单元", "一单元"), "三单元");
        pick(register, R.id.rl_room, List.of("101室", "102室"), "101室");

        // Choosing the city again drops the estate, unit and room picked before: no home, so no reserved phone.
        pick(register, R.id.rl_city, List.of("北京市", "成都市", "广州市", "杭州市", "苏州市"), "杭州市");
        click(register, R.id.btn_next);
        View getCode = register.findViewById(R.id.et_sms_code).findViewById(R.id.btn_get);
        await("no reserved phone", () -> getCode.performClick() && "没有预留手机号".equals(toastText()));
        register.onBackPressed();
        pause();
        pick(register, R.id.rl_lou_pan, List.of("滨江花城", "翠苑小区", "金色家园", "西溪诚园", "阳光花园"), "翠苑小区");
        pick(register, R.id.rl_unit, List.of("二单元", "三单元", "一单元"), "三单元");
        pick(register, R.id.rl_room, List.of("101室", "102室"), "101室");
        click(register, R.id.btn_next);

        List<String> phones = new ArrayList<>();
        rows(register, R.id.rb_phone, phones).get(1).performClick();
        assertEquals(List.of("13800001011", "13900001011"), phones);
        String code = getCode(register, "13900001011");
        type(register, R.id.et_sms_code, String.valueOf((Integer.parseInt(code) + 1) % 1_000_000));
        click(register, R.id.btn_submit);
        await("refusal of a wrong code", () -> "验证码错误".equals(toastText()));
        assertFalse(register.isFinishing());

        type(register, R.id.et_sms_code, code);
        click(register, R.id.btn_submit);
        await("authentication submitted", register::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        LoginResult.User user = PandaUtil.getUserInfo();
        assertEquals("101101", user.getRid());
        assertEquals("15", user.getShenfen());
    }

    /** The server registers the phone, then the network fails for the automatic login: the user is told so. */
    @Test
    public void failedAutomaticLoginIsShown() throws Exception {
        String phone = "13912340008";
        RegisterActivity register = passwordScreen(phone);
        TestScheduler network = new TestScheduler();
        RxJavaPlugins.setIoSchedulerHandler(io -> network);
        try {
            click(register, R.id.btn_confirm);
            network.triggerActions();
            Flowable<?> down = Flowable.error(new ConnectException());
            RxJavaPlugins.setOnFlowableAssembly(request -> down);
            await("the failure shown", () -> register.getString(R.string.net_error).equals(toastText()));
        } finally {
            RxJavaPlugins.setOnFlowableAssembly(null);
            RxJavaPlugins.setIoSchedulerHandler(null);
        }
        assertNotNull(BackendServer.user(phone));
    }

    /** Touches the letter bar at the given row of its 27 (A-Z, #). */
    static void touchLetter(Activity activity, float row) {
        View bar = activity.findViewById(R.id.sideBarLayout);
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, bar.getHeight() * row / 27, 0));
        pause();
    }

    /** On a short screen, touching "S" on the city picker's letter bar scrolls the list to 苏州市, the one city under S; a touch before the cities arrive does nothing; a blank name falls under "#". */
    @Test
    @Config(qualifiers = "w320dp-h260dp")
    public void letterBarJumpsToInitial() throws Exception {
        Intent fromHome = new Intent().setClassName("com.renvizo.xmej", RegisterActivity.class.getName()).putExtra("flag", 2);
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, fromHome).setup().get();
        click(register, R.id.tv_tenant);
        TestScheduler network = new TestScheduler();
        RxJavaPlugins.setIoSchedulerHandler(io -> network);
        try {
            click(register, R.id.rl_city);
            pause();
            touchLetter(register, 18.5f);
        } finally {
            RxJavaPlugins.setIoSchedulerHandler(null);
        }
        network.triggerActions();
        RecyclerView list = register.findViewById(R.id.recycle_view);
        await("cities", () -> list.getAdapter().getItemCount() == 5);
        pause();
        LinearLayoutManager shown = (LinearLayoutManager) list.getLayoutManager();
        assertEquals(0, shown.findFirstVisibleItemPosition());
        assertFalse(shown.findLastCompletelyVisibleItemPosition() == 4);

        touchLetter(register, 18.5f);
        assertEquals(4, shown.findLastCompletelyVisibleItemPosition());
        // a name with no letters at all is filed under "#"
        assertEquals("#", PandaUtil.getFirstZiMu(""));
        assertEquals("#", PandaUtil.getFirstZiMu(" "));
    }
}
