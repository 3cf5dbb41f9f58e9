/*
 * Game activity that keeps itself in a static field and builds its pay helper from Gift's price
 * and name. It also creates a main-looper handler that shows a prompt dialog. pay reads
 * ThirdSdkDelegate's exdata1 and payid at call time.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 游戏入口：引擎通过 ThirdSdkDelegate 调用 pay() 发起支付。
 */
public class AppActivity extends Activity {

	private static AppActivity instance;

	/** 收到消息时弹出提示框 */
	public static Handler tishiPage;

	private FlymePay2 flymePay2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ThirdSdkDelegate 初始化时读取一次 instance，必须先于它设置
		instance = this;
		flymePay2 = new FlymePay2(Gift.getPrice_Xyb(), Gift.getName_Xyb());
		tishiPage = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The message's contents are ignored: every message shows the same dialog with a
				// single confirm button.
				GameAlertBuilder.alertBuilder(AppActivity.this).setMessage("提示")
						.setPositiveButton("确定", null).create().show();
			}
		};
	}

	public static AppActivity getInstance() {
		return instance;
	}

	/** 按 ThirdSdkDelegate.payid 购买对应礼包 */
	public void pay() {
		flymePay2.pay(ThirdSdkDelegate.getInstance().exdata1, this, ThirdSdkDelegate.payid);
	}
}
