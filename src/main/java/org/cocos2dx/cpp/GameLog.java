/*
 * Wraps Android Log and standard output or error, so messages are emitted only when
 * GameConst.GAME_DEBUG is true. The printStackTrace helpers do not check that flag.
 */
package org.cocos2dx.cpp;

import android.util.Log;

/**
 * @包名:   org.cocos2dx.cpp
 */
public class GameLog {
	
	/** Logcat 的 TAG 标识符 **/
	public static final String LOG_TAG = GameConst.class.getSimpleName();
	
	/**
	 * Uses the simple name of GameConst as the tag, not that of GameLog.
	 */
	public static final void CCLOG(String message) {
		CCLOG(LOG_TAG, message);
	}
	
	public static final void CCLOG(String TAG,String message) {
		if(GameConst.GAME_DEBUG){		  
					Log.d(TAG, message);	
		}
	}

	public static final void CCLOGINFO(String TAG,String message) {		
		if(GameConst.GAME_DEBUG){
			Log.i(TAG, message);	
		}		
	}

	public static final void CCLOGWARN(String TAG,String message) {
		if(GameConst.GAME_DEBUG){
			Log.w(TAG, message);	    					
		}		
	}
	
	public static final void CCLOGERROR(String TAG,String message) {		
		if(GameConst.GAME_DEBUG){
			Log.e(TAG, message);
		}}

	public static final void CCOUTPRINTLN(String message) {
		if (GameConst.GAME_DEBUG)
			System.out.println(message);
	}

	public static final void CCERRPRINTLN(String message) {
		if (GameConst.GAME_DEBUG) {
			System.err.println(message);
		}
	}

	/**
	 * Puts the tag in brackets before the message: tag "Pay" with message "ok" prints "[Pay] ok".
	 */
	public static final void CCOUTPRINTLN(String TAG,String message) {
		if (GameConst.GAME_DEBUG)
			System.out.println("[" + TAG + "] " + message);
	}

	public static final void CCERRPRINTLN(String TAG,String message) {
		if (GameConst.GAME_DEBUG) {
			System.err.println("[" + TAG + "] " + message);
		}
	}
	
	/**
	 * Always prints, whatever the value of GAME_DEBUG.
	 */
	public static final void printStackTrace(Exception e) {
		e.printStackTrace();
	}
	
	/**
	 * Prints only when flag is true, independent of GAME_DEBUG.
	 */
	public static final void printStackTrace(Exception e,boolean flag) {
		if(flag){
			e.printStackTrace();
		}		
	}
}
