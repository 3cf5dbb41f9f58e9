/*
 * Exposes two parallel arrays of gift names and prices that share the same index.
 */
package org.cocos2dx.cpp;

public class Gift{

	private final static  String NAME_XYB[]={
    	"1钻石礼包",
    	"6钻石送1钻石礼包",
    	"10钻石送2钻石礼包",
    	"20钻石送5钻石礼包",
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
    	"",
    	};
	
	/**
	 * Holds 15 entries against 19 names, so only indexes 0 to 14 have a price. Empty strings mark
	 * unused slots.
	 */
	private final static String PRICE_XYB[]={"1","6","10","20","","20","20","1","20","","","","","10","6"};

    
    /**
     * Returns the shared array itself, so a caller that writes to it changes it for every later
     * reader.
     */
    public static String[] getName_Xyb() {    	
		return NAME_XYB;
	}


	public static String[] getPrice_Xyb() {	
		return PRICE_XYB;
	}

}
