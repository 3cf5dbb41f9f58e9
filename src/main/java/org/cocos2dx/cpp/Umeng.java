/*
 * Singleton returned as Object by getInstance2Jni. It provides an init that prints a line and an
 * updateUmeng that splits a message of the form "id:param,param".
 */
package org.cocos2dx.cpp;

public class Umeng {

	private final static Umeng delegate_=new Umeng();
	
	
	public static Object getInstance2Jni(){		
		return delegate_;
	}
	
	
	public void init(){		
		System.out.println("init");
	}
	
	
	
	public void updateUmeng(String message){
		// The text before the first colon must be an integer: "7:a,b" gives itemID 7 and the
		// params a and b. A message with no colon makes substring throw, and a non-numeric id
		// throws NumberFormatException.
		int itemID = Integer.parseInt(message.substring(0,message.indexOf(":")));
		String params = message.substring(message.indexOf(":")+1);
		String[] paramList = params.split(",");
	}


	
	
}
