/*
 * Tests, under Robolectric, the path a billing request takes from the engine through
 * ThirdSdkDelegate to the stubbed MzGameCenterPlatform and back to the native callbacks, which the
 * shadow records in the log. Each test starts with a fresh AppActivity and an empty log. After
 * each test, the stub's static result code goes back to unpaid. buy drives one request and returns
 * the order the stub recorded, while lastCallback reads the log to tell which callback fired.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.meizu.gamesdk.offline.core.MzGameCenterPlatform;
import com.meizu.gamesdk.utils.MD5Utils;
import com.raltaFen.zuB721Ay.C0reC0ntext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import stubs.ShadowThirdSdkDelegate;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    private AppActivity activity;

    @Before
    public void start() {
        // setup() runs the activity through create, start and resume, so its static instance
        // fields are set before any test reads them. Clearing the log afterwards drops anything
        // logged at startup.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        ShadowLog.clear();
    }

    @After
    public void unpaid() {
        // resultCode is static in the stub, so a code set by one test would otherwise carry into
        // the next.
        MzGameCenterPlatform.setResultCode(MzGameCenterPlatform.CODE_UNPAID);
    }

    /** What the engine does: it asks for the delegate, then for a pricing point. */
    private Bundle buy(int pp) {
        ((ThirdSdkDelegate) ThirdSdkDelegate.getInstance2Jni()).notifyBilling2Pay(pp);
        // Idling runs work posted to the main thread, so singlePay has been reached before the
        // order is read.
        shadowOf(Looper.getMainLooper()).idle();
        // When a pricing point makes no order, this still returns the earlier order, which later
        // tests use to detect that no purchase was started.
        return MzGameCenterPlatform.getLastOrder();
    }

    private String lastCallback() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(ShadowThirdSdkDelegate.TAG);
        // Only the latest entry counts; null when no callback has been logged yet.
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    @Test
    public void startKeepsInstanceAndTipHandler() {
        assertSame(activity, AppActivity.getInstance());
        assertNotNull(AppActivity.tishiPage);
        assertSame(activity.getApplication(), C0reC0ntext.getInstance());
    }

    @Test
    public void buySendsSignedOrderAndUnpaidAnswerCancels() {
        Bundle order = buy(10);
        assertEquals("1", order.getString("amount"));
        assertEquals("1钻石礼包", order.getString("productId"));
        assertEquals("000000", order.getString("orderAppid"));
        // The expected signing input is rebuilt from the order's own orderId and createTime, since
        // both change with every call.
        String signed = "app_id=000000&cp_order_id=" + order.getString("orderId")
                + "&create_time=" + order.getLong("createTime") + "&pay_type=0&product_body="
                + "&product_id=1钻石礼包&product_subject=购买1钻石礼包&total_price=1&user_info=user"
                + ":placeholder-secret";
        assertEquals(MD5Utils.sign(signed), order.getString("sign"));
        assertEquals("onCallbackWithCancel", lastCallback());
    }

    @Test
    public void pricingPointsMapToItemsOrToTheTip() {
        Bundle order = buy(201);
        assertEquals("20", order.getString("amount"));
        assertEquals("豪华礼包", order.getString("productId"));
        // Point 7 maps to no item: no new order and no dialog.
        buy(7);
        assertSame(order, MzGameCenterPlatform.getLastOrder());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Point 300 makes no order either, but it shows the tip dialog.
        buy(300);
        assertSame(order, MzGameCenterPlatform.getLastOrder());
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("提示", shadowOf(tip).getMessage());
    }

    @Test
    public void eachAnswerCodeReachesItsCallback() {
        // Codes pair with callbacks by index: 0 and -1 succeed, 2 and 6 cancel, 5 and 9 fail.
        int[] codes = {0, -1, 2, 6, 5, 9};
        String[] callbacks = {"Success", "Success", "Cancel", "Cancel", "Failed", "Failed"};
        for (int i = 0; i < codes.length; i++) {
            MzGameCenterPlatform.setResultCode(codes[i]);
            buy(10);
            assertEquals("onCallbackWith" + callbacks[i], lastCallback());
        }
    }

    @Test
    public void pricingPointInfoAndIds() {
        ThirdSdkDelegate delegate = ThirdSdkDelegate.getInstance();
        assertEquals("豪华大礼包", delegate.getPricingPointInfo(ThirdSdkDelegate.PRICIING_POINT_02));
        // An unknown point such as 99 gives an empty string, not null.
        assertEquals("", delegate.getPricingPointInfo(99));
        // The first matching index is returned: 4 in {1, 4, 4} sits at index 1. A missing value,
        // such as 9, gives -1.
        assertEquals(1, delegate.getID(4, new int[]{1, 4, 4}));
        assertEquals(-1, delegate.getID(9, new int[]{1, 4}));
    }
}
