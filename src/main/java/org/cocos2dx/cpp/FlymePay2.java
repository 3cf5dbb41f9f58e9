/*
 * Starts a Meizu single payment for one pricing point. The price and name come from parallel
 * arrays given at construction. The app id and secret are read from mz.properties in the
 * activity's assets. The order fields are joined into a key=value string, the secret is appended,
 * and the result is MD5-signed. The same values go into a Bundle passed to
 * MzGameCenterPlatform.singlePay, and its result code is mapped to the native success, cancel or
 * failure callbacks on ThirdSdkDelegate.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.meizu.gamesdk.model.callback.MzPayListener;
import com.meizu.gamesdk.offline.core.MzGameCenterPlatform;
import com.meizu.gamesdk.utils.MD5Utils;

import java.util.Properties;

public class FlymePay2 
{
    /**
     * Prices indexed by pricing point number; there must be an entry for every num passed to pay.
     */
    private String myPrice[];   
   
    private Activity myActivity;
    
    private String mUid;
    
    private int myNum;//支付点的编号
    
    /**
     * Product names in the same index order as myPrice; the array must hold non-null strings.
     */
    private String name[];
  
    public FlymePay2(String[] myPrice,String[] name)
    {
    	this.myPrice=myPrice;
    	
    	this.name=name;
    }
      
    public void pay(String uid,Activity activity,int num)
    {   
    	this.mUid=uid;
    	this.myActivity=activity;
    	this.myNum=num;

    	// num must be a valid index into both arrays, or an ArrayIndexOutOfBoundsException is
    	// thrown.
    	String price=myPrice[myNum];
    	// The order id is the current time in milliseconds, so two calls in the same millisecond
    	// get the same id.
    	String myOutTradeNo = System.currentTimeMillis()+"";
    	String productName="";
    	
    	// An empty name is replaced by a fixed placeholder for product_id. The subject still uses
    	// the raw name.
    	if(name[num].equals("")){
            productName = "无";
    	}else{
    		productName = name[num];
    	}
    	
    	String productBody = "";    
    	String productSubject ="购买"+name[num];
    	String userId = "user";
    	
    	final long myPayTime=System.currentTimeMillis();    
    	
    	StringBuilder sb = new StringBuilder();
    	String appId = null;
    	String appSecret = null;
    	Properties props = new Properties();
    	try {
    		// If the file or keys are missing, the exception is printed and appId or appSecret
    		// stays null. Concatenation then writes the text "null" into the signed string.
    		props.load(myActivity.getAssets().open("mz.properties"));
    		appId = props.getProperty("MZ_GAME_ID");
    		appSecret = props.getProperty("MZ_GAME_SECRET");

    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	int payType = 0;
    	String signType = "md5";
    	// Keys are appended in alphabetical order, each followed by "&" except the last. ":" plus
    	// the secret is added after them, giving for example "...&user_info=user:SECRET", which is
    	// then signed. The Bundle below repeats these values.
    	sb.append("app_id=" + appId + "&");
    	sb.append("cp_order_id=" + myOutTradeNo + "&");
    	sb.append("create_time=" + myPayTime + "&");
    	sb.append("pay_type=" + payType + "&");
    	sb.append("product_body=" + productBody + "&");
    	sb.append("product_id=" + productName + "&");
    	sb.append("product_subject=" + productSubject + "&");
    	sb.append("total_price=" + price + "&");
    	sb.append("user_info=" + userId);
    	sb.append(":" + appSecret);
    	final String signData = MD5Utils.sign(sb.toString());

    	Bundle mBundle = new Bundle();
    	mBundle.putString("orderAppid",appId);
    	// Matches the user_info value that was signed above.
    	mBundle.putString("cpInfo", "user");
    	mBundle.putString("amount", price);
    	mBundle.putString("orderId", myOutTradeNo);
    	mBundle.putString("productBody", productBody);
    	mBundle.putString("productId", productName);
    	mBundle.putString("productSubject", productSubject);
    	mBundle.putInt("payType", payType);
    	mBundle.putString("sign", signData);
    	mBundle.putString("signType", signType);
    	mBundle.putBoolean("dis_sms", true);
    	mBundle.putLong("createTime", myPayTime);

    	MzGameCenterPlatform.singlePay(myActivity, mBundle,
    	    new MzPayListener() {
    	        @Override
    	        public void onPayResult(int code, Bundle info, String msg) {
    	            String orderId = "";
    	            if(info != null){
    	                orderId = info.getString("orderId");
    	            }

    	            // Codes 0 and -1 both report success, 2 and 6 report cancel, and 5 or any
    	            // other code reports failure.
    	            if (code == 0) {
    	                Log.v("flymePay","支付成功 : ");
    	                ThirdSdkDelegate.onCallbackWithSuccess();
    	            } else if(code == -1){
    	                Log.v("flymePay","支付成功 : ");
    	                ThirdSdkDelegate.onCallbackWithSuccess();
    	            }else if(code == 2) {
                        Log.v("flymePay", "支付取消 : ");
                        ThirdSdkDelegate.onCallbackWithCancel();
                    } else if(code == 6){
    	                Log.v("flymePay","重复支付: ");
    	                ThirdSdkDelegate.onCallbackWithCancel();
                    }else if(code == 5){
                        Log.v("flymePay","支付失败 : "+ msg +" , code = "+ code);
                        ThirdSdkDelegate.onCallbackWithFailed();
                    }else {
    	                Log.v("flymePay","支付失败 : "+ msg +" , code = "+ code);
                        ThirdSdkDelegate.onCallbackWithFailed();
    	            }

    	            // Logged for every result, after the mapped callback has run.
    	            Log.i("MzGameSDK", msg +  code);
    	        }
    	    }
    	);

    }
       
}
