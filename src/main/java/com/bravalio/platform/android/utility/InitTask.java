/*
 * Runs the SDK's start-up work on a background thread in a fixed order. It waits for a device ID,
 * reports install and advertising data, and then loads the game package configuration into
 * Constant fields. The configuration step fills the keys and IDs (Facebook, AppsFlyer, Google,
 * Weibo, WeChat, OneStore, payment, ad image) that the later AppsFlyer, payment-method and
 * channel-SDK steps read, so those steps must stay after it. If the configuration request throws
 * an IOException, a network diagnostic is posted to the backup server instead. Afterwards pending
 * orders are resumed, optional extra and Amazon SDKs are started if present, and
 * Constant.isStartUpFinished is set as the final step.
 */
package com.bravalio.platform.android.utility;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.Settings.Secure;
import android.text.TextUtils;

import com.amazon.device.iap.PurchasingService;
import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.XinydMid;
import com.bravalio.platform.android.amazon.AmazonPurchasingListener;
import com.bravalio.platform.android.cn.CNAmigo;
import com.bravalio.platform.android.cn.CNHuawei;
import com.bravalio.platform.android.cn.CNMiui;
import com.bravalio.platform.android.cn.CNOppo;
import com.bravalio.platform.android.cn.CNQihoo;
import com.bravalio.platform.android.cn.CNUc;
import com.bravalio.platform.android.cn.CNVivo;
import com.bravalio.platform.android.cn.CNYyb;
import com.bravalio.platform.android.fb.FacebookFunction;
import com.bravalio.platform.android.model.Order;
import com.bravalio.platform.android.model.PingResult;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class InitTask extends Thread{
	@Override
	public void run() {
		// Waits up to roughly 30 seconds for Constant.deviceID. Each pass sleeps one second while
		// the ID is still empty; once the ID is filled, the remaining passes return at once.
		// Start-up continues even if no ID ever arrives.
		for(int i=0;i<30;i++){
			if(TextUtils.isEmpty(Constant.deviceID)){
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		// The "install_referrer" flag in the private "setting" preferences picks which report is
		// sent. The do/while(false) runs exactly once, and the break leaves it after the
		// already-installed branch.
		SharedPreferences sp = Constant.activity.getSharedPreferences("setting", Context.MODE_PRIVATE);
		//首次安装记录install referrer/lp参数
		do{
			if(sp.contains("install_referrer")){
				//记录广告信息
				XinydUtils.logE("installed");
				// Already installed: only the advertising ID is sent as lp_data to
				// remember_device_id, and the reply is just logged.
				Map<String,String> params = new HashMap<String,String>();
				JSONObject lp = new JSONObject();
				try{
					// 获取google advertisingId失败时(未安装GooglePlay、版本过低等)写入说明字符串
					try{
				        // Class.forName throws when the ads library isn't packaged, which lands in
				        // the same catch as a failed ID lookup.
				        Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
						AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(Constant.activity.getApplicationContext());
						lp.put("advertisingId", adInfo == null ? "googleplay_services_not_available or IllegalStateException" : adInfo.getId());
					}catch(Exception e){
						lp.put("advertisingId", "googleplay_services_not_available or IllegalStateException");
					}
					params.put("lp_data", lp.toString());
					String result = XinydUtils.makeRequest(Constant.platformURL, params, XinydMid.mid("remember_device_id"));
					XinydUtils.logE("ffcc result = "+result);
				}catch(Exception ex2){
					ex2.printStackTrace();
				}
				break;
			}else{
				//首次安装：通过lp记录广告信息
				XinydUtils.logE("first install");
				try {
					// First install: device data is sent both as top-level params and inside the
					// lp_data JSON, alongside empty utm_* fields.
					Map<String,String> params = new HashMap<String,String>();
					// 通用参数
					params.put("os_version", Build.VERSION.RELEASE);
					params.put("android_id", Secure.getString(Constant.activity.getContentResolver(), Secure.ANDROID_ID));
					params.put("os_type", "android");
					//device_type
					JSONObject device_info = new JSONObject();
					try {
						// Errors while reading Build fields are ignored, so device_type may hold a
						// partial JSON object.
						device_info.put("device_type", Build.MODEL);
						device_info.put("CPU_1", Build.CPU_ABI);
						device_info.put("CPU_2", Build.CPU_ABI2);
						device_info.put("manufacturer", Build.MANUFACTURER);
						device_info.put("brand", Build.BRAND);
					} catch (Exception e) {}
					params.put("device_type", device_info.toString());

					// 组成lp json string
					JSONObject lp = new JSONObject();
					lp.put("utm_source", "");
					lp.put("utm_medium", "");
					lp.put("utm_term", "");
					lp.put("utm_content", "");
					lp.put("utm_campaign", "");
					// 首次安装添加的通用参数
					lp.put("os_version", Build.VERSION.RELEASE);
					lp.put("android_id", Secure.getString(Constant.activity.getContentResolver(), Secure.ANDROID_ID));
					lp.put("os_type", "android");
					lp.put("device_type", Build.MODEL);
					// 获取google advertisingId失败时(未安装GooglePlay、版本过低等)写入说明字符串
					try{
						Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
						AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(Constant.activity.getApplicationContext());
						lp.put("advertisingId", adInfo == null ? "googleplay_services_not_available or IllegalStateException" : adInfo.getId());
					}catch(Exception e){
						lp.put("advertisingId", "googleplay_services_not_available or IllegalStateException");
					}
					try {
						// Sets the SDK log level to 0 and uploads logs at that level. A failure
						// here doesn't stop the install report.
						XinydUtils.SDKLog.setLog_level(0);
						XinydUtils.SDKLog.uploadLog(XinydUtils.SDKLog.log_level);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					try{
				        // The AppsFlyer UID is added only when the library is present and returns
				        // a non-empty ID.
				        Class.forName("com.appsflyer.AppsFlyerLib");
				        String afuid = AppsFlyerLib.getAppsFlyerUID(Constant.activity);
				        if(!TextUtils.isEmpty(afuid))
				        	lp.put("appsflyer_id", afuid);
					}catch(Exception e){};

					params.put("lp_data", lp.toString());
					params.put("channel", Constant.channel);
					params.put("package_name", Constant.packageName);

					String result = XinydUtils.makeRequest(Constant.platformURL, params, XinydMid.mid("remember_device_id"));
					XinydUtils.logE("ffcc result = "+result);

					// The flag is written only when the server answers error_code 0. Any network,
					// parse or server error leaves it unset, so the first-install report is sent
					// again on the next start.
					JSONObject jsonStatus = new JSONObject(result);
					if (jsonStatus.getInt("error_code") == 0){
						Editor editor = sp.edit();
						editor.putBoolean("install_referrer", true);
						editor.commit();
					}
				} catch (IOException e) {
					XinydUtils.logE("net work error when remember device");
				} catch (IllegalStateException e) {
					XinydUtils.logE("IllegalStateException:"+e.getMessage());
				} catch (JSONException e) {
					// 可能json解析出了问题，不退出，继续做其他事
					XinydUtils.logE("JSONException : "+e.getMessage());
				}
			}
		}while(false);
		Map<String,String> maps = new HashMap<String,String>();
		maps.put("package_name", Constant.packageName);
		// sdk_version is sent as a fixed string.
		maps.put("sdk_version", "1.161221.1");
		try {
			String res = XinydUtils.makeRequest(Constant.platformURL, maps, XinydMid.mid("get_game_package_info"));
			XinydDebug.log("XinydUtils", "初始网络加载数据", 1);
			JSONObject json = new JSONObject(res);
			XinydDebug.log("XinydUtils", "error_code:"+json.getInt("error_code"), 1);
			// Settings are loaded only on error_code 0. Any other code leaves every Constant field
			// at its previous value.
			if (json.getInt("error_code") == 0){
				XinydUtils.logE("init network data success");
				JSONObject package_info = json.getJSONObject("package_info");
				// 保存base64EncodedPublicKey
				Constant.fbAppID = package_info.optString("fbAppId");
				FacebookFunction.cacheFbAppId(Constant.activity, Constant.fbAppID);
				Constant.AppsFlyer_Key = package_info.optString("AppsFlyer_Key");
				Constant.base64EncodedPublicKey = package_info.optString("base64EncodedPublicKey");
				Constant.ggClientID = package_info.optString("ggClientId");
				Constant.ggClientSecret = package_info.optString("ggClientSecret");
				Constant.ggRedirectUrl = package_info.optString("ggRedirectUrl");
				Constant.OneStoreAppId = package_info.optString("onestoreAppId");
				// Google Play counts as not required only when notRequireGooglePlay is exactly 1;
				// absent or any other value gives false.
				Constant.noGoogle = package_info.optInt("notRequireGooglePlay") == 1;
				try {
					Constant.googlePaymentId = package_info.optString("payment_id");
					Constant.googlePaymentCurrency = package_info.optString("currency_name");
				} catch (Exception e) {
				}
				// 获取微博参数
				try {
					Constant.WbAppId = package_info.optString("WbAppId");
					Constant.WbAppSecret = package_info.optString("WbAppSecret");
					Constant.WbRedirectUrl = package_info.optString("WbRedirectUrl");
					Constant.WxAppId = package_info.optString("WxAppId");
					Constant.WxAppSecret = package_info.optString("WxAppSecret");
				} catch (Exception e) {
				}
				// 获取网络连通性检测地址信息
				try {
					String gameUrl = package_info.optString("game_api_url");
					String gameKeyword = package_info.optString("game_api_keyword");
					// The game API is checked for reachability only when a URL is configured. The
					// keyword is passed even if it is empty.
					if(!TextUtils.isEmpty(gameUrl)){
						XinydUtils.testTargetAddressAvailable(gameUrl,gameKeyword);
					}
				} catch (Exception e) {
				}
				// 是否允许充值试图
				try {
					// Defaults to 0, so the recharge view stays off unless the server sends 1.
					Constant.shouldOpenRechargeView = package_info.optInt("openRechargeView", 0) == 1;
					XinydUtils.logE("recharge view:"+Constant.shouldOpenRechargeView);
				} catch (Exception e) {
				}
				// Only in cn_channel mode, a channel SDK object is built from the top-level
				// channel_sdk block, not from package_info. An unknown sdk_type matches no case
				// and leaves CURRENT_CNCHANNEL unchanged. A missing block makes optString throw on
				// null, which is caught and logged.
				if(Constant.mode.equals("cn_channel")){
					//cn channel
					try {
						JSONObject channelSDK = json.optJSONObject("channel_sdk");
						
						String sdkType = channelSDK.optString("sdk_type");
						switch(sdkType){
						case "tencent":
							Constant.CURRENT_CNCHANNEL = new CNYyb(Constant.activity,channelSDK);
							break;
						case "xiaomi":
							Constant.CURRENT_CNCHANNEL = new CNMiui(Constant.activity,channelSDK);
							break;
						case "hw":
							Constant.CURRENT_CNCHANNEL = new CNHuawei(Constant.activity,channelSDK);
							break;
						case "uc":
							Constant.CURRENT_CNCHANNEL = new CNUc(Constant.activity,channelSDK);
							break;
						case "360":
							Constant.CURRENT_CNCHANNEL = new CNQihoo(Constant.activity,channelSDK);
							break;
						case "oppo":
							Constant.CURRENT_CNCHANNEL = new CNOppo(Constant.activity,channelSDK);
							break;
						case "vivo":
							Constant.CURRENT_CNCHANNEL = new CNVivo(Constant.activity,channelSDK);
							break;
						case "amigo":
							Constant.CURRENT_CNCHANNEL = new CNAmigo(Constant.activity,channelSDK);
							break;
						}
					} catch (Exception e) {
						XinydUtils.logE("get cn channel params error:"+e.getMessage());
					}
				}
				// 拉取游戏推广链接和推广图片
				try {
					Constant.platformGameAdLinkUrl = package_info.optString("sdkAdUrl");
					String adPicUrl = package_info.optString("sdkAdImg");
					
					XinydUtils.logE("adpic:"+adPicUrl+",link:"+Constant.platformGameAdLinkUrl);
					
					// The ad image is downloaded and decoded into a Bitmap on this thread. An
					// empty or bad URL throws and is ignored, leaving platformGameAdPic as it was.
					HttpURLConnection adConn = (HttpURLConnection)new URL(adPicUrl).openConnection();
					Constant.platformGameAdPic = BitmapFactory.decodeStream(adConn.getInputStream());
					adConn.disconnect();
				} catch (Exception e) {
				}
				
				
			}
		}catch(IOException e){
			// An IOException on the configuration request starts a connectivity report built from
			// pinging the platform URL: target IP, loss rate and average delay. If the ping
			// returns null, the report carries the resolved IP instead (or the URL itself when
			// that is empty) plus a net_work_error marker.
			XinydUtils.logE("web connect report start");
			HashMap<String,String> param = new HashMap<String,String>();
			param.put("type", "web_connect");
			param.put("device_id", Constant.deviceID);
			param.put("game_id", String.valueOf(Constant.gameID));
			PingResult pr = Ping.ping(Constant.platformURL, 20);
			if(pr != null){
				param.put("target_ip", String.valueOf(pr.getTargetIp()));
				param.put("loss_rate", String.valueOf(pr.getLossRate()));
				param.put("delay", String.valueOf(pr.getAverageDelay()));
			}else{
				String targetIp = Ping.getTargetIP(Constant.platformURL);
				if(TextUtils.isEmpty(targetIp)){
					targetIp = Constant.platformURL;
				}
				param.put("target_ip", targetIp);
				param.put("error", "net_work_error");
			}
			// 连接报错上报到备服
			if(!TextUtils.isEmpty(Constant.backupPlatformURL)){
				// The report goes to the backup server in up to three attempts and stops early on
				// error_code 0. A thrown exception simply uses up one attempt.
				for(int i=0;i<3;i++){
					try {
						String result = XinydUtils.makePostRequest(Constant.backupPlatformURL+"home_api/receive_sdk_error_info", param);
						JSONObject json2 = new JSONObject(result);
						int errorCode = json2.optInt("error_code", -1);
						if(errorCode == 0){
							break;
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}
			
		}catch(JSONException e){
			// A malformed configuration reply is logged, and start-up continues with whatever
			// Constant values are already set.
			XinydUtils.logE(e.getMessage());
		}
		
		XinydUtils.logE("fbAppID:"+Constant.fbAppID+",AppsFlyer_Key:"+Constant.AppsFlyer_Key);
		XinydUtils.logE("base64EncodedPublicKey:"+Constant.base64EncodedPublicKey);
		XinydUtils.logE("ggClientID:"+Constant.ggClientID+",ggRedirectUrl:"+Constant.ggRedirectUrl);
		XinydUtils.logE("noGoogle:"+Constant.noGoogle);
		XinydUtils.logE("WbAppId:"+Constant.WbAppId+",WbRedirectUrl:"+Constant.WbRedirectUrl+",WxAppId:"+Constant.WxAppId);
		XinydUtils.logE("OneStoreAppId:"+Constant.OneStoreAppId);
		try{
			// BaseNameValuePairUtil is created and started on the UI thread with argument 3. Any
			// failure there is swallowed.
			Constant.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						new BaseNameValuePairUtil(Constant.activity.getApplicationContext()).startOnlyOneTaskContinueing(3);
					} catch (Exception e) {
					}
				}
			});
		}catch(Exception e){}
		//初始化appsFlyer
		try{
	        Class.forName("com.appsflyer.AppsFlyerLib");
	        // Uses AppsFlyer_Key from the configuration step above, which keeps its previous value
	        // if that step failed.
	        AppsFlyerLib.setAppsFlyerKey(Constant.AppsFlyer_Key);
	        AppsFlyerLib.setUseHTTPFalback(true);
	        AppsFlyerLib.sendTracking(Constant.activity.getApplicationContext());
		}catch(Exception e){}
		// cn_channel mode and platform ID 38 set tp_on directly. Every other setup leaves it to
		// TpOnThread.
		if(Constant.mode.equals("cn_channel") || Constant.platformID == 38){
			Constant.tp_on = true; 
		}else{
			new TpOnThread().start();
		}
		//初始化paymentMethod
		if(!Constant.mode.equals("cn_channel")) XinydUtils.setPaymentMethods();
		//MODE是hover，获取游戏辅助管理器开关，开关时间间隔，开始辅助管理器
		if(Constant.mode.equals("hover_button")){
			XinydUtils.logE("MODE:="+Constant.mode);
			XinydUtils.getGameHelperInformation(Constant.activity);
		}
		//检查本地缓存订单
		XinydUtils.checkOrders();
		//处理本地未完成的google订单
		try{
			Class.forName("com.google.android.gms.common.GooglePlayServicesUtil");
			Class.forName("com.google.android.gms.common.ConnectionResult");
			int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(Constant.activity);
			// Pending orders are also resumed when Play Services only needs an update.
			if(resultCode == ConnectionResult.SUCCESS || resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED){
				// Only orders whose status is at least 1 and below 3 are handed to initGooglePlay;
				// for example, statuses 1 and 2 resume, while 0 and 3 are skipped.
				ArrayList<Order> successfulGooglePayOrders = OrderDBManager.getAllOrders(Constant.activity);
				XinydUtils.logE("google orders size:"+successfulGooglePayOrders.size());
				for(Order o:successfulGooglePayOrders){
					if(o.getOrderStatus()>=1 && o.getOrderStatus()<3){
						XinydUtils.initGooglePlay(Constant.activity, o.getTradeseq(), o.getOrderSn(),null,o.getUserId());
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		try{
			// 组合扩展SDK
			XinydUtils.logE("extra mode start");
			// The extra SDK is optional: initExtra is looked up and invoked statically by
			// reflection, and each reflection failure is only logged.
			Class<?> xinydExtra = Class.forName("com.bravalio.platform.android.extra.XinydExtra");
			Method initExtra = xinydExtra.getMethod("initExtra");
			initExtra.invoke(null);
        }catch(ClassNotFoundException e){
        	XinydUtils.logE("extra error class not found!");
        }catch(IllegalAccessException e){
        	XinydUtils.logE("extra error illegal access!");
        }catch(IllegalArgumentException e){
        	XinydUtils.logE("extra error illegal argument!");
        }catch(InvocationTargetException e){
        	XinydUtils.logE("extra error invocation target exception!");
        }catch(NoSuchMethodException e){
        	XinydUtils.logE("extra error no such method!");
        }
		// amazon 注册listener,并且获取上次支付的历史记录
		try{
			// Both Amazon classes are probed first, so a build without the IAP library only logs
			// and skips registration.
			Class.forName("com.amazon.device.iap.PurchasingService");
			Class.forName("com.amazon.device.iap.PurchasingListener");
			// The Amazon SDK asserts that it is called on the UI thread.
			Constant.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The listener is registered before getPurchaseUpdates, so the returned
					// updates reach AmazonPurchasingListener.
					PurchasingService.registerListener(Constant.activity, new AmazonPurchasingListener(Constant.activity));
					PurchasingService.getPurchaseUpdates(false);
				}
			});
		}catch(ClassNotFoundException cnfe) {
			XinydUtils.logE("no amazon service or listener");
			cnfe.printStackTrace();
		}
		
		// 游戏推送点击上报
		do{
			// If the launching intent carries a non-empty notice_id, one click on that push notice
			// is reported to record_push_data. A network error is only printed.
			if(Constant.activity != null){
				Intent intent = Constant.activity.getIntent();
				if(intent != null){
					String noticeId = intent.getStringExtra("notice_id");
					XinydUtils.logE("noticeId ---- > "+noticeId);
					if(!TextUtils.isEmpty(noticeId)){
						HashMap<String,String> params = new HashMap<String,String>();
						params.put("game_id", String.valueOf(Constant.gameID));
						params.put("device_id", Constant.deviceID);
						params.put("type", "click");
						params.put("notice_id", noticeId);
						try {
							XinydUtils.makeRequest(Constant.platformURL, params, XinydMid.mid("record_push_data"));
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}while(false);
		
		// Set after every step above has been attempted, whether or not each step succeeded.
		Constant.isStartUpFinished = true;
	}
}
