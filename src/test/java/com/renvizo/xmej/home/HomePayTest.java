package com.renvizo.xmej.home;

import static com.renvizo.xmej.home.LoggedInHome.call;
import static com.renvizo.xmej.home.LoggedInHome.toast;
import static com.renvizo.xmej.home.LoggedInHome.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.renvizo.xmej.TestBackend;
import com.renvizo.xmej.module.home.HomeActivity;
import com.renvizo.xmej.module.web.jsplugin.JavaCommonPlugin;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import wendu.dsbridge.DWebView;

/** Job 14: payments the page starts through "common"; the billing stand-ins answer unpaid. */
@RunWith(RobolectricTestRunner.class)
public class HomePayTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        TestBackend.start();
    }

    /** aliPay runs PayTask, whose unpaid answer (6001) shows as cancelled; an empty bill id is refused. */
    @Test
    public void aliPayAnswersCancelled() throws Exception {
        HomeActivity home = LoggedInHome.open();
        call(home, "common.aliPay", "\"B20261218001\"");
        assertEquals("取消支付", waitFor(() -> ShadowToast.getLatestToast() == null ? null : toast()));
        call(home, "common.aliPay", "\"\"");
        assertEquals("账单id为空", toast());
    }

    /** Each Alipay resultStatus (PayResult reads it beside memo and result) gives its own toast; 9000 also leaves the bill page. */
    @Test
    public void aliPayResultStatuses() throws Exception {
        HomeActivity home = LoggedInHome.open();
        DWebView web = LoggedInHome.web(home);
        shadowOf(web).pushEntryToHistory("http://portal.example:8080/h5/#/bills");
        shadowOf(web).pushEntryToHistory("http://portal.example:8080/h5/#/bill/1");
        Field field = JavaCommonPlugin.class.getDeclaredField("mHandler");
        field.setAccessible(true);
        Handler handler = (Handler) field.get(new JavaCommonPlugin(home, web));
        String[][] cases = {
                {"resultStatus={9000};memo={};result={{\"alipay_trade_app_pay_response\":{\"code\":\"10000\",\"msg\":\"Success\"}}}", "缴费成功!"},
                {"resultStatus={8000};memo={处理中;请稍候};result={}", "支付宝缴费结果确认中"},
                {"resultStatus={4000};memo={系统繁忙};result={}", "系统繁忙，订单支付失败"},
                {"resultStatus={5000};memo={};result={}", "重复请求"},
                {"resultStatus={6001};memo={用户取消};result={}", "取消支付"},
                {"resultStatus={6002};memo={网络连接出错};result={}", "支付宝缴费失败"},
        };
        for (String[] c : cases) {
            handler.sendMessage(Message.obtain(handler, 1, c[0]));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(c[0], c[1], toast());
        }
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }

    /** weChatPay goes to the real WeChat SDK, which finds no WeChat here; an order that isn't JSON is refused. */
    @Test
    public void weChatPayWithoutWeChat() throws Exception {
        HomeActivity home = LoggedInHome.open();
        call(home, "common.weChatPay", "\"{\\\"partnerid\\\":\\\"1900000109\\\",\\\"prepayid\\\":\\\"wx201412101630\\\","
                + "\\\"noncestr\\\":\\\"5K8264ILTKCH16CQ\\\",\\\"timestamp\\\":\\\"1412000000\\\",\\\"sign\\\":\\\"C380BEC2BFD727A4\\\"}\"");
        assertEquals("未找到应用", toast());
        call(home, "common.weChatPay", "\"prepayid=wx201412101630\"");
        assertEquals("数据解析错误", toast());
    }

    /** TFPay's stand-in answers "cancel": the status switch leaves the page where it is and shows nothing. */
    @Test
    public void tfPayCancelledStaysOnPage() throws Exception {
        HomeActivity home = LoggedInHome.open();
        DWebView web = LoggedInHome.web(home);
        String before = shadowOf(web).getLastLoadedUrl();
        call(home, "common.TFPay", "{\"url\":\"https://pay.example/bill/1\",\"payinfo\":\"orderNo=1\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, shadowOf(web).getLastLoadedUrl());
        assertEquals(null, ShadowToast.getLatestToast());
        call(home, "common.TFPay", "\"orderNo=1\"");
        assertEquals("数据解析错误", toast());
    }
}
