/*
 * Singleton that both getInstance and getInstance2Jni return. notifyBilling2Pay maps a pricing
 * point code to an item index and stores it in the static payid. For most listed codes it then
 * creates a fresh random token and asks AppActivity to pay; one index instead posts to a notice
 * handler. Payment outcomes return to the game through the static native onCallbackWith methods,
 * which FlymePay2 and two debug dialogs call. Static arrays hold store ids, titles, names and
 * prices by item index.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import java.util.UUID;

public class ThirdSdkDelegate {
    /**
     * 32 hexadecimal characters from a random UUID with dashes removed, regenerated on each
     * accepted payment request.
     */
    String exdata;
    /**
     * The middle 16 characters of exdata, positions 8 to 23.
     */
    String exdata1;
    private FlymePay2 flymePay2;

    public final static int PRICIING_POINT_00 = 0;

    /**
     * Taken once, when the singleton is built during class initialisation; later changes to
     * AppActivity.getInstance() are not seen.
     */
    final AppActivity app = AppActivity.getInstance();

    /**
     * The code values are not sequential: 02 is 5, the 05 to 08 group is 10 to 13, and 09 to 13
     * are 30 to 34.
     */
    public final static int PRICIING_POINT_01 = 1;
    public final static int PRICIING_POINT_02 = 5;
    public final static int PRICIING_POINT_03 = 3;
    public final static int PRICIING_POINT_04 = 4;

    public final static int PRICIING_POINT_05 = 10;
    public final static int PRICIING_POINT_06 = 11;
    public final static int PRICIING_POINT_07 = 12;
    public final static int PRICIING_POINT_08 = 13;

    public final static int PRICIING_POINT_09 = 30;
    public final static int PRICIING_POINT_10 = 31;
    public final static int PRICIING_POINT_11 = 32;
    public final static int PRICIING_POINT_12 = 33;
    public final static int PRICIING_POINT_13 = 34;

    /**
     * Index found by the last notifyBilling2Pay call, or -1 when the code was not in the lookup
     * list. It is static, so all readers share it.
     */
    public static int payid;

    private final static ThirdSdkDelegate delegate_ = new ThirdSdkDelegate();

    /**
     * Store ids by item index, 19 entries; empty strings mark slots with no id.
     */
    static String mobileStoreID[] = {"008", "009", "010", "011", "", "012", "013",
            "014", "015", "", "", "", "", "016", "017","","","013",""};
    /**
     * 道具名称和名称
     */
    static String name_Title[] = {
            "1钻石",
            "7钻石",
            "12钻石",
            "25钻石",
            "",
            "无限道具包",
            "豪华礼包",
            "超值礼包",
            "限时礼包",
            "",
            "",
            "",
            "",
            "无限体力包",
            "增加5颗泡泡",
            "",
            "",
            "豪华礼包",
            "",
    };

    /**
     * Holds 15 entries against 19 in name, so indexes 15 to 18 have no price.
     */
    static String price[] = {"1", "6", "10", "20", "", "20", "20", "1", "20",
            "", "", "", "", "10", "6"};
    static String name[] = {"1钻石礼包", "6钻石送1钻石礼包", "10钻石送2钻石礼包",
            "20钻石送5钻石礼包", "新手大礼包", "无限道具礼包", "豪华礼包", "超值礼包", "限时礼包", "",
            "", "", "", "无限体力礼包", "增加5颗泡泡", "", "", "豪华礼包", ""};


    static String name_xyb[]={
            "6钻石礼包",
            "36钻石礼包",
            "60钻石送20钻石礼包",
            "120钻石送60钻石礼包",
            "新手大礼包",
            "无限道具礼包",
            "豪华礼包",
            "超值礼包",
            "限时礼包",
            "",
            "",
            "",
            "",
            "无限体力礼包",
            "增加5颗泡泡",
            "",
            "",
            "豪华礼包",
            ""
    };

    public static ThirdSdkDelegate getInstance() {
        return delegate_;
    }

    /**
     * Same instance as getInstance, returned as Object.
     */
    public static Object getInstance2Jni() {
        return delegate_;
    }

    /**
     * Private, so delegate_ stays the only instance.
     */
    private ThirdSdkDelegate() {
    }

    public void loadThirdSdk(Activity activity) {

    }

    public void notifyBilling2Pay(int pp) {
        // Code 201 is treated as PRICIING_POINT_02, value 5, before the lookup.
        if (pp == 201)
            pp = PRICIING_POINT_02;
        System.out.println("pp = " + pp);
        String mPayInfo[] = {"钻石购买", "购买钻石6个。价格1元。", "钻石购买", "购买钻石36个。价格6元。", "钻石购买", "购买钻石60个赠送20个。价格10元。",
                "钻石购买", "购买钻石120个赠送60个。价格20元。", "新手大礼包", "购买新手大礼包", "无限道具",
                "购买无限道具大礼包~全部道具10个。价格20元",
                "幸运大礼包", "购买幸运大礼包,全部道具5个。钻石150个。价格20元", "1元限购",
                "购买1元超值活动包，全部道具1个。钻石10个。价格20元", "钻石优惠限时",
                "钻石优惠限时开启。180个钻石。价格20元", "购买VIP", "购买VIP", "购买VIP", "购买VIP",
                "钻石VIP钻石购买",
                "购买VIP钻石。买60送60。价格10元", "钻石VIP钻石购买",
                "购买VIP钻石。买120送120。价格20元", "无限体力", "无限体力10个。价格10元", "加5步",
                "恢复步数5个。价格2元", };

        // The position in this list becomes the item id. For example, 10 gives 0, 0 gives 4, 5 (or
        // 201) gives 6, 31 gives 14 and 300 gives 15. Any value not listed gives -1.
        int id = getID(pp, new int[]{PRICIING_POINT_05, PRICIING_POINT_06, PRICIING_POINT_07, PRICIING_POINT_08,
                PRICIING_POINT_00, PRICIING_POINT_01, PRICIING_POINT_02, PRICIING_POINT_03, PRICIING_POINT_04,
                60, 61, 54, 55, 40, PRICIING_POINT_10, 300, 301});
        payid = id;
        // Id 15, code 300, sends an empty message to AppActivity.tishiPage instead of paying.
        if (id == 15) {
            AppActivity.tishiPage.sendEmptyMessage(0);
        }
        else if (id > -1) {

            exdata = UUID.randomUUID().toString().replace("-", "");
            exdata1 = exdata.substring(8, 24);
            app.pay();

        }
    }



    /**
     * A linear search that returns the first matching index, so a duplicated value maps to its
     * earliest position. It returns -1 when the value is absent or the array is empty.
     */
    public int getID(int i, int arr[]) {
        int result = -1;
        for (int k = 0; k < arr.length; k++) {
            if (arr[k] == i) {
                result = k;
                break;
            }
        }

        return result;
    }

    /**
     * Returns a display label for a pricing point code, or an empty string for codes not listed.
     * All compared values are distinct, so the order of the tests does not change the result.
     * Codes 33 and 34 share the same label.
     */
    public String getPricingPointInfo(int pricingPoint) {
        String info = "";


        if (pricingPoint == PRICIING_POINT_00)
            info = "新手大礼包 0元领取";
        else if (pricingPoint == PRICIING_POINT_01)
            info = "无限道具大礼包";
        else if (pricingPoint == PRICIING_POINT_03)
            info = "1元限购礼包";
        else if (pricingPoint == PRICIING_POINT_04)
            info = "钻石优惠礼包";
        else if (pricingPoint == PRICIING_POINT_05)
            info = "钻石购买6个 ";
        else if (pricingPoint == PRICIING_POINT_06)
            info = "钻石购买36个";
        else if (pricingPoint == PRICIING_POINT_07)
            info = "钻石购买80个";
        else if (pricingPoint == PRICIING_POINT_08)
            info = "钻石购买180个";
        else if (pricingPoint == PRICIING_POINT_09)
            info = "钻石购买道具五彩球";
        else if (pricingPoint == PRICIING_POINT_10)
            info = "钻石购买道具穿透球";
        else if (pricingPoint == PRICIING_POINT_11)
            info = "钻石购买道具炸弹球";
        else if (pricingPoint == PRICIING_POINT_12)
            info = "钻石购买道具加步数";
        else if (pricingPoint == PRICIING_POINT_13)
            info = "钻石购买道具加步数";
        else if (pricingPoint == PRICIING_POINT_02)
            info = "豪华大礼包";

        return info;
    }

    /**
     * Two-button test dialog. The positive button reports success, and the neutral button,
     * labelled with negativeButtonText, reports failure. Exceptions from the native callbacks are
     * printed and swallowed.
     */
    private void ccShowDebugPayDialog(final Context context,
                                      String title, String message, String positiveButtonText, String negativeButtonText) {
        GameAlertBuilder.alertBuilder(context).setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            onCallbackWithSuccess();
                        } catch (Exception e) {
                            GameLog.printStackTrace(e);
                        }
                    }
                }).setNeutralButton(negativeButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    onCallbackWithFailed();
                } catch (Exception e) {
                    GameLog.printStackTrace(e);
                }
            }
        }).create().show();
    }

    /**
     * Three-button variant: the neutral button reports failure and an added negative button
     * reports cancel.
     */
    private void ccShowDebugPayDialog(final Context context,
                                      String title, String message, String positiveButtonText,
                                      String neutralButtonText, String negativeButtonText) {
        GameAlertBuilder.alertBuilder(context).setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            onCallbackWithSuccess();
                        } catch (Exception e) {
                            GameLog.printStackTrace(e);
                        }
                    }
                }).setNeutralButton(neutralButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    onCallbackWithFailed();
                } catch (Exception e) {
                    GameLog.printStackTrace(e);
                }
            }
        }).setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    onCallbackWithCancel();
                } catch (Exception e) {
                    GameLog.printStackTrace(e);
                }
            }
        }).create().show();
    }

    /**
     * Implemented in native code. These are static, so dialog listeners and FlymePay2 can report
     * outcomes without an instance.
     */
    public static native void onCallbackWithSuccess();

    public static native void onCallbackWithCancel();

    public static native void onCallbackWithFailed();


    public void activateDebugPayDialog(String purchaseInfo) {

    }

}
