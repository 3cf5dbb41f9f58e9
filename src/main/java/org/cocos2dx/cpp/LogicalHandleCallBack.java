/*
 * Abstract base for callbacks with no-op update hooks for subclasses to override. It is Parcelable
 * but writes nothing to the Parcel, so a parceled instance carries no state.
 */
package org.cocos2dx.cpp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * @包名:   org.cocos2dx.cpp
 */
public abstract class LogicalHandleCallBack implements Parcelable{

	public void updateHandle(){	
		
	}
	
	public void updateHandleObject(Object arg0,Object...objects){		
		
	}

	@Override
	public int describeContents() {		
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
	}
	
	
	
}
