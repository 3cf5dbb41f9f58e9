/*
 * Returns a new AlertDialog.Builder on the given context on each call.
 */
package org.cocos2dx.cpp;

import android.app.AlertDialog;
import android.content.Context;

public class GameAlertBuilder {

	/** 游戏内所有对话框的 Builder */
	public static AlertDialog.Builder alertBuilder(Context context) {
		return new AlertDialog.Builder(context);
	}
}
