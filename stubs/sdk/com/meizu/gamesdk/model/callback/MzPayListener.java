/*
 * Stand-in for the Meizu game SDK (outside code, not served by any registry): the payment
 * callback that FlymePay2 hands to MzGameCenterPlatform.singlePay.
 */
package com.meizu.gamesdk.model.callback;

import android.os.Bundle;

public interface MzPayListener {

    void onPayResult(int code, Bundle info, String msg);
}
