/*
 * Stand-in for the Meizu game SDK's billing (outside code, not served by any registry). No
 * payment is ever made: each order is kept and answered unpaid, code 2, with its orderId in the
 * info Bundle. Only a test's own call to setResultCode gives another code.
 */
package com.meizu.gamesdk.offline.core;

import android.app.Activity;
import android.os.Bundle;

import com.meizu.gamesdk.model.callback.MzPayListener;

public class MzGameCenterPlatform {
    public static final int CODE_UNPAID = 2;

    private static int resultCode = CODE_UNPAID;
    private static Bundle lastOrder;

    public static void singlePay(Activity activity, Bundle order, MzPayListener listener) {
        lastOrder = order;
        Bundle info = new Bundle();
        info.putString("orderId", order.getString("orderId"));
        listener.onPayResult(resultCode, info, resultCode == CODE_UNPAID ? "unpaid" : "code set by a test");
    }

    /** For tests: the code that the following orders get. */
    public static void setResultCode(int code) {
        resultCode = code;
    }

    /** The order that singlePay last received, or null. */
    public static Bundle getLastOrder() {
        return lastOrder;
    }
}
