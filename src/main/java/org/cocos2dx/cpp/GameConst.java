package org.cocos2dx.cpp;

/**
 * @包名:   org.cocos2dx.cpp
 */
public class GameConst {

	/** Logcat 的 TAG 标识符 **/
	public static final String TAG = GameConst.class.getSimpleName();

	/** Game 是否开发版本为 true 否则为 false */
	public static final boolean GAME_DEBUG = true;

	/** 弹出退出框的版本 */
	public static final boolean GAME_EXITDIALOG_V = true;

	/** 显示logo的版本 为 true 否则为 false */
	public static final boolean GAMELOGO_V = false;

	/** 是否允许支付测试 为 true 否则为 false */
	public static final boolean GAMEPAY_DIRECT = false;

	/** 游戏平台通道包 */
	public static int GAME_PLATFORM_TAG;

	/** 游戏操作信息处理 */
	public static final int MSG_THREAD_HANDLE_CALLBACK = 0x00474747;

	/** 提示通知 */
	public static final int MSG_WHAT_TOAST = 0x00000001;

	/** 退出通知 */
	public static final int MSG_WHAT_EXIT = 0x00000002;

	/** 更多通知 */
	public static final int MSG_WHAT_MORE = 0x00000003;

	/** 关于通知 */
	public static final int MSG_WHAT_ABOUT = 0x00000004;

	/** 帮助通知 */
	public static final int MSG_WHAT_HELP = 0x00000005;

	/**
	 * 手机运营商 0：中国移动 1：电信 2：联通
	 * <p>
	 */
	public final static int OPERATORS_MOBILE = 0;

	/**
	 * 中国电信
	 * <p>
	 */
	public final static int OPERATORS_TELECOM = 1;

	/**
	 * 中国联通
	 * <p>
	 */
	public final static int OPERATORS_UNICOM = 2;

	/**
	 * 手机运营商类型 0：中国移动 1：电信 2：联通
	 * <p>
	 */
	public static int MOBILE_OPERATORS_TYPE = -1;

	public static final int MSG_WHAT_CALLBACK = 0x00009C9C;

	/**
	 * 控制显示的Btng的标识符 -1：为计费弹出框的标识符
	 * <p>
	 */
	public final static int ControlBtngShowTag_PayDialog = -1;

	/**
	 * "更多游戏"按钮
	 * <p>
	 */
	public final static String ExMenuLayer_NodeName_BtnMore = "btnMoreGame";

	/**
	 * 继续游戏"按钮
	 * <p>
	 */
	public final static String ExMenuLayer_NodeName_BtnJixu = "btnJixu";

	/**
	 * "开始游戏"按钮
	 * <p>
	 */
	public final static String ExMenuLayer_NodeName_BtnStart = "btnStart";

	/**
	 * "帮助"按钮
	 * <p>
	 */
	public final static String ExMenuLayer_NodeName_BtnHelp = "btnHelp";

	/**
	 * "关于"按钮
	 * <p>
	 */
	public final static String ExMenuLayer_NodeName_BtnAbout = "btnAbout";

	/**
	 * 声音按钮
	 * <p>
	 */
	public final static String ExMenuLayer_NodeName_BtnSound = "btnSound";

	/**
	 * "退出"按钮
	 * <p>
	 */
	public final static String ExMenuLayer_NodeName_BtnExit = "btnExit";
	
	/**
	 * "每日领取"按钮
	 * <p>
	 */
	public final static String ExMenuLayer_NodeName_BtnMrlq = "btnMrlq";

	/**
	 * 投诉"按钮
	 * <p>
	 */
	public final static String ExMenuLayer_NodeName_BtnTous = "btnTousu";

	/**
	 * 投诉咪咕"按钮
	 * <p>
	 */
	public final static String ExMenuLayer_NodeName_BtnTzms = "btnTzms";

	/**
	 * "大力出奇迹"按钮
	 * <p>
	 */
	public final static String ExMenuLayer_NodeName_BtnHHLibao = "btnHHLibao";

	/**
	 * "限时礼包"按钮
	 * <p>
	 */
	public final static String ExMenuLayer_NodeName_BtnXSLibao = "btnXsLibao";

	/**
	 * "长歌礼包"按钮
	 * <p>
	 */
	public final static String ExMenuLayer_NodeName_BtnCGLibao = "btnCgLibao";
}
