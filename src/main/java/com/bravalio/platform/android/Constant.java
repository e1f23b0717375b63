/*
 * Holds the SDK's shared state as plain static fields that every part reads and writes directly,
 * without locking. It covers the game's settings, the values Xinyd.init derives from the activity,
 * and the values copied from the platform's answers during start-up. Start-up fields keep Java
 * defaults (null, false, 0) until their requests succeed, so readers must allow for that.
 * isStartUpFinished and tp_on are the flags that callers poll to learn that start-up is done.
 */
package com.bravalio.platform.android;

import android.app.Activity;
import android.graphics.Bitmap;

import com.bravalio.platform.android.cn.CNChannel;

import java.util.ArrayList;

/**
 * The SDK's settings and state. The game sets gameID, the server addresses, channel, mode and
 * platformID before Xinyd.init; the start-up task fills the rest.
 */
public class Constant {
	//游戏设置
	public static int gameID;
	public static String platformURL;
	public static String backupPlatformURL;
	public static String channel = "";
	// "cn_channel", "hover_button" or any other mode
	public static String mode = "";
	public static int platformID;
	/**
	 * Ends with a slash because FacebookFunction appends the page id directly after it.
	 */
	public static String fbGraphURL = "https://graph.facebook.com/";

	//Xinyd.init设置
	public static Activity activity;
	public static String packageName;
	/**
	 * Xinyd.init sets it to packageName when it is empty; XinydUtils.getWords looks up string
	 * resources in this package.
	 */
	public static String resPackageName;
	public static String deviceID;

	//初始化任务设置
	public static String fbAppID;
	public static String AppsFlyer_Key;
	public static String base64EncodedPublicKey;
	public static String ggClientID;
	public static String ggClientSecret;
	public static String ggRedirectUrl;
	public static String OneStoreAppId;
	public static boolean noGoogle;
	public static String googlePaymentId;
	public static String googlePaymentCurrency;
	public static String WbAppId;
	public static String WbAppSecret;
	public static String WbRedirectUrl;
	public static String WxAppId;
	public static String WxAppSecret;
	public static boolean shouldOpenRechargeView;
	public static CNChannel CURRENT_CNCHANNEL;
	public static String platformGameAdLinkUrl;
	public static Bitmap platformGameAdPic;
	public static boolean tp_on;
	/**
	 * setPaymentMethods replaces the whole list only when its request succeeds; otherwise the
	 * previous list stays.
	 */
	public static ArrayList<String> paymentMethods = new ArrayList<String>();
	public static boolean gameHelperOn;
	// seconds
	public static int gameHelperInterval;
	public static boolean isStartUpFinished;
}
