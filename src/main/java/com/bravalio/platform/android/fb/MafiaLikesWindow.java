/*
 * Shows a full-screen Facebook like campaign panel over an activity. It fetches the page's like
 * count, makes twenty artwork images available locally, reads reward tiers from the platform, and
 * then builds a panel with a LikeView, a progress bar toward the chosen tier and a button that
 * lists that tier's rewards. Control runs from the constructor to initData, then initImage and
 * downloadImage (with saveImage for network downloads), then changeDownloadNumber, whose final
 * count starts loadPackageContent, addRewardList and showWindow. The like count, tier target and
 * reward list are fields written on worker threads and read when createWindow builds the views.
 * onActivityResult is a static entry that hands activity results to LikeView on the UI thread.
 */
package com.bravalio.platform.android.fb;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.facebook.widget.LikeView;
import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.XinydMid;
import com.bravalio.platform.android.XinydResponse;
import com.bravalio.platform.android.utility.XinydDebug;
import com.bravalio.platform.android.utility.XinydToastUtil;
import com.bravalio.platform.android.utility.XinydUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class MafiaLikesWindow {
	/**
	 * Log tag passed to XinydDebug.log.
	 */
	public static final String TAG = "MafiaLikesWindow";
	
	/**
	 * Host activity: its window manager receives the panel, its UI thread builds the views, and it
	 * is the context for every view.
	 */
	private Activity mActivity;
	/**
	 * Root of the panel, built once by createWindow and reused; the back button and removeView act
	 * on this same view.
	 */
	private View mWindow;
	/**
	 * Loading dialog shown by initData; loadPackageContent opens the panel only while it is still
	 * visible.
	 */
	private Dialog waitingDialog;
	/**
	 * The twenty image names, each prefixed with the game ID and an underscore; its size is the
	 * target that changeDownloadNumber counts toward.
	 */
	private ArrayList<String> imgNameList;
	
	//屏幕宽度及高度
	private float screenWidth;
	/**
	 * Screen size in raw pixels, read once in the constructor; getViewWidth and getViewHeight
	 * scale design sizes from a 1080 by 1920 layout to it, so a later rotation does not change the
	 * scale.
	 */
	private float screenHeight;
	
	//facebook like参数
	private LikeView likeButton;
	/**
	 * Object ID given to the LikeView, taken from the constructor's linkUrl.
	 */
	private String like_url;
	
	//资源依赖图片
	private class ImgName{
		/**
		 * Base file names of the artwork; locally and on the server each is used with the game ID
		 * and an underscore in front, so game 7 gives 7_mf_likes_background.png.
		 */
		public static final String MF_LIKES_BACKGROUND = "mf_likes_background.png";
		public static final String MF_LIKES_BACKIMG = "mf_likes_backimg.png";
		public static final String MF_LIKES_TITLE_BACKGROUND = "mf_likes_title_background.png";
		public static final String MF_LIKES_TASK = "mf_likes_task.png";
		public static final String MF_LIKES_TASK_BACKGROUND = "mf_likes_task_background.png";
		public static final String MF_LIKES_FBLOGO = "mf_likes_fblogo.png";
		public static final String MF_LIKES_LINK = "mf_likes_link.png";
		public static final String MF_LIKES_PACKAGE_BACKGROUND = "mf_likes_package_background.png";
		public static final String MF_LIKES_PACKAGE_LOGO = "mf_likes_package_logo.png";
		public static final String MF_LIKES_DETAILS = "mf_likes_details.png";
		public static final String MF_LIKES_REWARD_BACKGROUND = "mf_likes_reward_background.png";
		public static final String MF_LIKES_REWARD_ITEM_BACKGROUND = "mf_likes_reward_item_background.png";
		public static final String MF_LIKES_REWARD_GOLD = "mf_likes_reward_gold.png";
		public static final String MF_LIKES_REWARD_MONEY = "mf_likes_reward_money.png";
		public static final String MF_LIKES_REWARD_MATERIAL = "mf_likes_reward_material.png";
		public static final String MF_LIKES_REWARD_TIME_SPEED = "mf_likes_reward_time_speed.png";
		public static final String MF_LIKES_REWARD_TEAM_SPEED = "mf_likes_reward_team_speed.png";
		public static final String MF_LIKES_REWARD_INVEST_SPEED = "mf_likes_reward_invest_speed.png";
		public static final String MF_LIKES_REWARD_BUILDING_SPEED = "mf_likes_reward_building_speed.png";
		public static final String MF_LIKES_REWARD_NUMBER = "mf_likes_reward_number.png";
	}
	
	//已加载完成的图片数量
	private static int imgNumber = 0;
	//默认目标Like数量
	private int stall = 3000;
	//当前游戏的Like数量
	private int likesNumber = 50152;
	//界面控件
	private LinearLayout main;
	/**
	 * Panel sections built in createWindow; they are fields so the image callbacks can set their
	 * backgrounds.
	 */
	private LinearLayout title;
	private LinearLayout task;
	private LinearLayout gift;
	private ImageButton back;
	private LinearLayout taskTitle;
	private ImageView fbLogo;
	private ImageView giftImg;
	private ImageButton detailImg;
	//package dialog
	private RewardListAdapter rAdapter;
	/**
	 * Rewards of the chosen tier, filled by addRewardList on the package thread; RewardListAdapter
	 * is handed this same list object.
	 */
	private List<RewardInfo> rList = new ArrayList<RewardInfo>();
	//Facebook参数
	private String pageId;
	
	/**
	 * pageId is what the like count is requested for, while linkUrl is what the LikeView likes.
	 * The constructor ends by starting the asynchronous chain, so it returns before anything is
	 * shown.
	 */
	public MafiaLikesWindow(Activity activity, String linkUrl, String pageId){
		
		//初始化Facebook
		Facebook.setResPackageName(Constant.resPackageName);
		
		//初始化参数
		this.mActivity = activity;
		like_url = linkUrl;
		this.pageId = pageId;
		
		// Shown in initData, then dismissed on a failure or just before the panel is added.
		waitingDialog = XinydUtils.createLoadingDialog(activity, XinydUtils.getWords("loading"));
		
		//获取屏幕宽度及高度
		WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		
		imgNameList = new ArrayList<String>();
		// Twenty entries. The order only decides which lookups start first, because
		// changeDownloadNumber counts completions and does not match them to names.
		imgNameList.add(String.valueOf(Constant.gameID) + "_" + ImgName.MF_LIKES_BACKGROUND);
		imgNameList.add(String.valueOf(Constant.gameID) + "_" + ImgName.MF_LIKES_BACKIMG);
		imgNameList.add(String.valueOf(Constant.gameID) + "_" + ImgName.MF_LIKES_TITLE_BACKGROUND);
		imgNameList.add(String.valueOf(Constant.gameID) + "_" + ImgName.MF_LIKES_TASK);
		imgNameList.add(String.valueOf(Constant.gameID) + "_" + ImgName.MF_LIKES_TASK_BACKGROUND);
		imgNameList.add(String.valueOf(Constant.gameID) + "_" + ImgName.MF_LIKES_FBLOGO);
		imgNameList.add(String.valueOf(Constant.gameID) + "_" + ImgName.MF_LIKES_LINK);
		imgNameList.add(String.valueOf(Constant.gameID) + "_" + ImgName.MF_LIKES_PACKAGE_BACKGROUND);
		imgNameList.add(String.valueOf(Constant.gameID) + "_" + ImgName.MF_LIKES_PACKAGE_LOGO);
		imgNameList.add(String.valueOf(Constant.gameID) + "_" + ImgName.MF_LIKES_DETAILS);
		imgNameList.add(String.valueOf(Constant.gameID) + "_" + ImgName.MF_LIKES_REWARD_BACKGROUND);
		imgNameList.add(String.valueOf(Constant.gameID) + "_" + ImgName.MF_LIKES_REWARD_ITEM_BACKGROUND);
		imgNameList.add(String.valueOf(Constant.gameID) + "_" + ImgName.MF_LIKES_REWARD_GOLD);
		imgNameList.add(String.valueOf(Constant.gameID) + "_" + ImgName.MF_LIKES_REWARD_MONEY);
		imgNameList.add(String.valueOf(Constant.gameID) + "_" + ImgName.MF_LIKES_REWARD_MATERIAL);
		imgNameList.add(String.valueOf(Constant.gameID) + "_" + ImgName.MF_LIKES_REWARD_TIME_SPEED);
		imgNameList.add(String.valueOf(Constant.gameID) + "_" + ImgName.MF_LIKES_REWARD_TEAM_SPEED);
		imgNameList.add(String.valueOf(Constant.gameID) + "_" + ImgName.MF_LIKES_REWARD_INVEST_SPEED);
		imgNameList.add(String.valueOf(Constant.gameID) + "_" + ImgName.MF_LIKES_REWARD_BUILDING_SPEED);
		imgNameList.add(String.valueOf(Constant.gameID) + "_" + ImgName.MF_LIKES_REWARD_NUMBER);
		
		initData();
	}
	
	//获取FB的Like数量
	private void initData(){
		// The image work starts only after the like count arrives in the callback below.
		if (waitingDialog != null)waitingDialog.show();
		XinydDebug.log(TAG, "like_page:" + pageId, 1);
		FacebookFunction.getInstance(mActivity).getFacebookLikedAmount(pageId, new FacebookInterface.OnPublicCompleteListener() {

			@Override
			public void onComplete(XinydResponse res) {
				if (res.isSuccess()) {
					try {
						// The count arrives as text in the response extras. A value that is not an
						// integer throws, the catch only prints it, and initImage is not reached.
						likesNumber = Integer.valueOf(res.getExtras());
						
						initImage(imgNameList);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// A failed request loads no images and shows no panel.
					if (waitingDialog != null && waitingDialog.isShowing())waitingDialog.dismiss();
					XinydUtils.logE("XinydResponse: " + res.getMsg());
					XinydDebug.log(TAG, "Like数量未获取成功，按赞活动显示失败！", 1);
					XinydToastUtil.showMessage(Constant.activity, XinydUtils.getWords("fb_like_auth_error"));
				}
			}
		});
	}
	
	//逐个下载所需图片
	private void initImage(ArrayList<String> imgNameList) {
		// Resets the counter before any lookup so changeDownloadNumber counts only this run.
		// Because the counter is static, every instance uses the same one.
		imgNumber = 0;
		XinydDebug.log(TAG, "准备开始下载图片", 1);
		for(int i = 0; i < imgNameList.size(); i++){
			// Each call either counts its image at once from local storage or starts its own
			// thread, so counts can arrive from several threads.
			downloadImage(imgNameList.get(i));
		}
	}
	
	//下载图片,无法从中返回Drawable
	private void downloadImage(final String imgName){
		//先判断本地是否已存在图片
		try {
			// A non-null drawable means the file is already available, so it counts as loaded
			// without using the network.
			Drawable image = XinydUtils.getDrawable(imgName);
			if(image != null){
				changeDownloadNumber();
				XinydDebug.log(TAG, "从本地下载获取到了图片", 1);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		XinydDebug.log(TAG, "从网络加载图片", 1);
		// Each missing image gets its own thread, so up to twenty downloads can run at the same
		// time.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// imgName already carries the game ID prefix, so the path is
				// <gameID>/<gameID>_<name> under assets/img/mobile_img/.
				String imgUrl = Constant.platformURL + "assets/img/mobile_img/"
						+ String.valueOf(Constant.gameID) + "/" + imgName;
				
				XinydUtils.logE("下载图片路径为：" + imgUrl);
				InputStream is;
				try {
					URL url = new URL(imgUrl);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					is = conn.getInputStream();
					
					saveImage(is, imgName);
					changeDownloadNumber();
				} catch (Exception e2) {
					e2.printStackTrace();
					
					boolean isSuccess = false;
					XinydDebug.log(TAG, "从网络加载图片" + imgName + "失败", 1);
					// After the first failure, up to three more attempts are made, four in total;
					// the first attempt that saves and counts ends the loop.
					for(int i = 0; i < 3; i++){
						try {
							URL url = new URL(imgUrl);
							HttpURLConnection conn = (HttpURLConnection) url.openConnection();
							is = conn.getInputStream();
							
							saveImage(is, imgName);
							changeDownloadNumber();
							isSuccess = true;
							break;
						} catch (Exception e) {
							e.printStackTrace();
							// The retry number in the log runs from 0 to 2.
							XinydDebug.log(TAG, "从网络加载图片" + imgName + "失败,第" + i + "次重试....", 1);
						}
					}
					
					// If every attempt fails, this image is never counted. The count then cannot
					// reach the list size, so loadPackageContent does not start, and the toast and
					// dismissal are the only result.
					if(!isSuccess){
						XinydToastUtil.showMessage(Constant.activity, XinydUtils.getWords("networkError"));
						if (waitingDialog != null && waitingDialog.isShowing())waitingDialog.dismiss();
					}
				}
			}
		}).start();
		
	}
	
	/**
	 * Writes a downloaded image to an image folder in the app's external Downloads directory under
	 * its prefixed name. If the file already exists it is left as it is and the stream is not
	 * read. Names ending in .9.png are copied byte for byte; any other image is decoded and
	 * written back as PNG.
	 */
	private void saveImage(InputStream is, String imgName) throws IOException {
		//先判断SDCard的状态
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		// Nothing is written unless external storage is mounted. The caller still counts
		// the image, and the views that need it then show no background.
		if (sdCardExist) {
			//然后在指定目录保存该图片
			File filePath = new File(Constant.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/image");
			if(!filePath.exists()){
				// Only the image folder itself is created here; its parent is the directory that
				// getExternalFilesDir returns.
				filePath.mkdir();
			}
			File file = new File(Constant.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/image/" + imgName);
			
			if(!file.exists()){
				try {
					file.createNewFile();
				} catch (IOException e) {
					XinydUtils.logE("create image file failed:" + imgName);
				}
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(file);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// None of the twenty names in imgNameList ends this way. For names that do, the
				// return inside the try still runs the finally that closes both streams.
				if(imgName.endsWith(".9.png")){
					try {
						int i = is.read();
						while(i != -1){
							fos.write(i);
							i = is.read();
						}
						return;
					} catch (Exception e2) {
						e2.printStackTrace();
					} finally{
						try {
							is.close();
							fos.close();
						} catch (IOException e3) {
							e3.printStackTrace();
						}
					}
					
				}
				// decodeStream returns null when the bytes are not an image; the check below
				// handles that case.
				Bitmap bitmap = BitmapFactory.decodeStream(is);
				try {
					// Data that does not decode leaves no file behind, so the next attempt downloads
					// the image again.
					if(bitmap == null){
						file.delete();
						// This IOException reaches downloadImage's catch, which treats it as a
						// failed attempt and retries.
						throw new IOException("decode image failed:" + imgName);
					}
					// PNG is lossless, so compress ignores the quality value of 100.
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.flush();
				} finally {
					try {
						fos.close();
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	//检测图片加载数量
	private synchronized void changeDownloadNumber() {
		// Synchronized so that increments from the download threads are not lost. With twenty
		// names, the twentieth completion starts loadPackageContent, whichever image it belongs
		// to.
		imgNumber += 1;
		
		if(imgNumber == imgNameList.size()){
			loadPackageContent();
		}
	}
	
	//检测各个阶段的资源内容信息并加载完成
	private void loadPackageContent(){
		// Runs on its own thread because makeRequest returns its answer directly and so blocks
		// while the request runs.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					//读取资源包信息
					Map<String, String> arguments = new HashMap<String, String>();
					
					arguments.put("device_id", Constant.deviceID);
					arguments.put("game_id", String.valueOf(Constant.gameID));
					// The resource name is the game ID followed by _fb_like, for example
					// 12_fb_like for game 12.
					arguments.put("resource_name", String.valueOf(Constant.gameID) + "_fb_like");
					
					String res = XinydUtils.makeRequest(Constant.platformURL, arguments, XinydMid.mid("get_resource"));
					XinydUtils.logE("mafia facebook likes package res : " + res);
					
					JSONObject jobj = new JSONObject(res);
					// If error_code is anything but 0, or is missing and read as -1, the tiers are
					// skipped. stall then keeps its previous value, the reward list stays empty,
					// and the panel is still shown.
					if(jobj.optInt("error_code", -1) == 0){
						//获取resource对象
						JSONObject jobj_resource = jobj.getJSONObject("resource");
						//获取‘MIDDLE’包
						JSONArray jarr_middle = jobj_resource.getJSONArray("MIDDLE");
						
						// Each MIDDLE entry is an array with the like target at index 0 and the
						// reward text at index 2. With 50152 likes and targets 30000, 60000 and
						// 90000, the loop stops at 60000 and lists that tier's rewards.
						for(int i = 0; i < jarr_middle.length(); i++){
							JSONArray tier = jarr_middle.getJSONArray(i);
							// stall is overwritten on every pass. When no target reaches the like
							// count, it ends at the last tier's target and no rewards are added.
							stall = tier.getInt(0);//获取stall
							if(stall >= likesNumber){
								String reward = tier.getString(2);//获取奖励内容
								addRewardList(reward);
								break;
							}
						}
					}
					
					// The panel opens only while the loading dialog is still visible.
					if(waitingDialog != null && waitingDialog.isShowing()){
						waitingDialog.dismiss();
						// Every run uses a new thread, so prepare is called once on this thread,
						// as Looper requires.
						Looper.prepare();
						showWindow();
						// showWindow posts to the UI thread; the loop ends once the queue is empty.
						Looper.myLooper().quitSafely();
						Looper.loop();
					}
				} catch (Exception e) {
					e.printStackTrace();
					// A failed request or an unreadable answer closes the waiting dialog and says so.
					if (waitingDialog != null && waitingDialog.isShowing())waitingDialog.dismiss();
					XinydToastUtil.showMessage(Constant.activity, XinydUtils.getWords("networkError"));
				}
			}
		}).start();
	}
	
	//解析可选的奖励列表
	private void addRewardList(String reward){
		// Parses text such as A*500+B*20: '+' separates rewards and '*' separates a name from its
		// count, which gives two RewardInfo entries with counts 500 and 20.
		String[] rewards = reward.split(Pattern.quote("+"));//如果不用pattern会被解析成regx
		
		int j;
		for(j = 0; j < rewards.length; j++){
			String[] rewardInfos = rewards[j].split(Pattern.quote("*"));
			// An empty name stops parsing but keeps the entries already added, so A*5++B*2 yields
			// only A.
			if(TextUtils.isEmpty(rewardInfos[0])){
				return;
			}
			
			// The first localized word found in the name decides the type code, checked in this
			// order: gold 1, material 3, cash 2, invest 5, building 6, team 7, anything else 4. A
			// missing or non-numeric count throws; loadPackageContent's catch then dismisses the
			// dialog and shows the network error toast.
			if(rewardInfos[0].contains(XinydUtils.getWords("gold"))){
				rList.add(new RewardInfo(1, rewardInfos[0], Integer.parseInt(rewardInfos[1])));
			} else if(rewardInfos[0].contains(XinydUtils.getWords("material"))){
				rList.add(new RewardInfo(3, rewardInfos[0], Integer.parseInt(rewardInfos[1])));
			} else if(rewardInfos[0].contains(XinydUtils.getWords("cash"))){
				rList.add(new RewardInfo(2, rewardInfos[0], Integer.parseInt(rewardInfos[1])));
			} else if(rewardInfos[0].contains(XinydUtils.getWords("invest"))){
				rList.add(new RewardInfo(5, rewardInfos[0], Integer.parseInt(rewardInfos[1])));
			} else if(rewardInfos[0].contains(XinydUtils.getWords("building"))){
				rList.add(new RewardInfo(6, rewardInfos[0], Integer.parseInt(rewardInfos[1])));
			} else if(rewardInfos[0].contains(XinydUtils.getWords("team"))){
				rList.add(new RewardInfo(7, rewardInfos[0], Integer.parseInt(rewardInfos[1])));
			} else{
				rList.add(new RewardInfo(4, rewardInfos[0], Integer.parseInt(rewardInfos[1])));
			}
		}
	}
	
	/**
	 * Downloads nothing. It looks up the local image under the game-ID-prefixed name and calls the
	 * listener at once on the caller's thread. When no drawable is found, the listener is never
	 * called and the view keeps no background.
	 */
	private void getDownloadImage(final String imageName, final onLoadListener listener){
		if (TextUtils.isEmpty(imageName) || listener == null) {
			return;
		}

		Drawable image = null;
		try {
			image = XinydUtils.getDrawable(String.valueOf(Constant.gameID) + "_" + imageName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (image != null) {
			XinydUtils.logE("getDrawable success");
			listener.onLoad(image, null);
		} else {
			XinydUtils.logE(String.valueOf(Constant.gameID) + "_" + imageName + "  get failed");
		}
	}
	
	/**
	 * View creation and WindowManager.addView must run on the UI thread, so they are posted there.
	 * Any exception, including one while building the view, is only printed and nothing is shown.
	 */
	private void showWindow(){
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					View window = createWindow();
					
					// Match-parent application panel with full-screen and keep-screen-on flags and
					// a translucent format, so areas without a background show the activity
					// beneath.
					WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
							WindowManager.LayoutParams.TYPE_APPLICATION_PANEL, 
							WindowManager.LayoutParams.FLAG_FULLSCREEN
							| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, PixelFormat.TRANSLUCENT);
					wmParams.gravity = Gravity.CENTER;
					
					mActivity.getWindowManager().addView(window, wmParams);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Builds the view tree once and caches it in mWindow. A transparent root holds main, which
	 * stacks title (back button), task (task banner above the Facebook logo and LikeView) and gift
	 * (package logo, target text with progress bar, details button).
	 */
	private View createWindow(){
		if(mWindow != null)return mWindow;
		
		LinearLayout main_layout = new LinearLayout(mActivity);
		main_layout.setBackgroundColor(Color.TRANSPARENT);
		main_layout.setOrientation(LinearLayout.VERTICAL);
		
		//根布局
		main = new LinearLayout(mActivity);
		main.setOrientation(LinearLayout.VERTICAL);
		getDownloadImage(ImgName.MF_LIKES_BACKGROUND, new onLoadListener() {
			
			@Override
			public void onLoad(Drawable drawable, String msg) {
				if (drawable != null) {
					main.setBackground(drawable);
				}
			}
		});
		
		title = new LinearLayout(mActivity);
		// Design heights go through getViewHeight: on a screen 1280 pixels high, 104 becomes
		// 1280*104/1920 = 69.33, truncated to 69.
		LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, getViewHeight(104));
		title.setLayoutParams(titleLp);
		getDownloadImage(ImgName.MF_LIKES_TITLE_BACKGROUND, new onLoadListener() {
			
			@Override
			public void onLoad(Drawable drawable, String msg) {
				if (drawable != null) {
					title.setBackground(drawable);
				}
			}
		});
		title.setOrientation(LinearLayout.HORIZONTAL);
		
		back = new ImageButton(mActivity);
		LinearLayout.LayoutParams backLp = new LinearLayout.LayoutParams(getViewWidth(70), getViewHeight(70));
		backLp.setMargins(getViewWidth(28), getViewHeight(17), 0, 0);
		back.setLayoutParams(backLp);
		getDownloadImage(ImgName.MF_LIKES_BACKIMG, new onLoadListener() {
			
			@Override
			public void onLoad(Drawable drawable, String msg) {
				if (drawable != null) {
					back.setBackground(drawable);
				}
			}
		});
		// Back removes mWindow from the window manager; the view stays cached in mWindow.
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				removeView(mWindow);
			}
		});
		title.addView(back);
		
		task = new LinearLayout(mActivity);
		LinearLayout.LayoutParams taskLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, getViewHeight(267));
		taskLp.setMargins(0, getViewHeight(84), 0, 0);
		task.setLayoutParams(taskLp);
		getDownloadImage(ImgName.MF_LIKES_TASK_BACKGROUND, new onLoadListener() {
			
			@Override
			public void onLoad(Drawable drawable, String msg) {
				if (drawable != null) {
					task.setBackground(drawable);
				}
			}
		});
		task.setOrientation(LinearLayout.VERTICAL);
		
		taskTitle = new LinearLayout(mActivity);
		LinearLayout.LayoutParams taskTitleLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, getViewHeight(60));
		taskTitle.setLayoutParams(taskTitleLp);
		getDownloadImage(ImgName.MF_LIKES_TASK, new onLoadListener() {
			
			@Override
			public void onLoad(Drawable drawable, String msg) {
				if (drawable != null) {
					taskTitle.setBackground(drawable);
				}
			}
		});
		
		LinearLayout taskContent = new LinearLayout(mActivity);
		LinearLayout.LayoutParams taskContentLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, getViewHeight(207));
		taskContent.setLayoutParams(taskContentLp);
		taskContent.setOrientation(LinearLayout.HORIZONTAL);
		
		fbLogo = new ImageView(mActivity);
		LinearLayout.LayoutParams fbLogoLp = new LinearLayout.LayoutParams(getViewWidth(151), getViewHeight(149));
		fbLogoLp.setMargins(getViewWidth(84), getViewHeight(29), 0, 0);
		fbLogo.setLayoutParams(fbLogoLp);
		getDownloadImage(ImgName.MF_LIKES_FBLOGO, new onLoadListener() {
			
			@Override
			public void onLoad(Drawable drawable, String msg) {
				if (drawable != null) {
					fbLogo.setBackground(drawable);
				}
			}
		});
		
		//fb的like组件
		likeButton = new LikeView(mActivity);
		// The object to like is like_url; pageId is used only for the count.
		likeButton.setObjectId(like_url);
		likeButton.setLikeViewStyle(LikeView.Style.BUTTON);
		likeButton.setAuxiliaryViewPosition(LikeView.AuxiliaryViewPosition.INLINE);
		// When the LikeView has no layout params, an 80 by 30 dp size is used. Otherwise its own
		// params are cast to LinearLayout params and reused.
		LinearLayout.LayoutParams likeButtonLp = (LinearLayout.LayoutParams) likeButton.getLayoutParams();
		if(likeButtonLp == null){
			likeButtonLp = new LinearLayout.LayoutParams(
					XinydUtils.dip2px(mActivity, 80),
					XinydUtils.dip2px(mActivity, 30));
		}
		// After the logo's 84 margin and 151 width, this 550 margin makes the button start at 84 +
		// 151 + 550 = 785 of the 1080 design pixels.
		likeButtonLp.setMargins(getViewWidth(550), 0, 0, 0);
		likeButtonLp.gravity = Gravity.CENTER_VERTICAL;
		likeButton.setLayoutParams(likeButtonLp);
		
		taskContent.addView(fbLogo);
		taskContent.addView(likeButton);
		
		task.addView(taskTitle);
		task.addView(taskContent);
		
		gift = new LinearLayout(mActivity);
		LinearLayout.LayoutParams giftLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, getViewHeight(164));
		giftLp.setMargins(0, getViewHeight(10), 0, 0);
		gift.setLayoutParams(giftLp);
		getDownloadImage(ImgName.MF_LIKES_PACKAGE_BACKGROUND, new onLoadListener() {
			
			@Override
			public void onLoad(Drawable drawable, String msg) {
				if (drawable != null) {
					gift.setBackground(drawable);
				}
			}
		});
		gift.setOrientation(LinearLayout.HORIZONTAL);
		
		giftImg = new ImageView(mActivity);
		LinearLayout.LayoutParams giftImgLp = new LinearLayout.LayoutParams(getViewWidth(132), getViewHeight(129));
		giftImgLp.setMargins(getViewWidth(98), getViewHeight(17), 0, 0);
		giftImg.setLayoutParams(giftImgLp);
		getDownloadImage(ImgName.MF_LIKES_PACKAGE_LOGO, new onLoadListener() {
			
			@Override
			public void onLoad(Drawable drawable, String msg) {
				if (drawable != null) {
					giftImg.setBackground(drawable);
				}
			}
		});
		
		LinearLayout textLayout = new LinearLayout(mActivity);
		LinearLayout.LayoutParams textLayoutLp = new LinearLayout.LayoutParams(getViewWidth(448), getViewHeight(164));
		textLayoutLp.setMargins(getViewWidth(55), 0, 0, 0);
		textLayout.setLayoutParams(textLayoutLp);
		
		textLayout.setOrientation(LinearLayout.VERTICAL);
		TextView numberText = new TextView(mActivity);
		LinearLayout.LayoutParams numberTextLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		numberTextLp.setMargins(0, getViewHeight(19), 0, 0);
		numberText.setLayoutParams(numberTextLp);
		// stall here is the target that loadPackageContent left, or its default of 3000 when no
		// tier was read.
		numberText.setText(XinydUtils.getWords("fb_target") + stall);
		// Text size is a fixed 26 pixels and does not scale with the screen like the layout sizes
		// do.
		numberText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 26);
		numberText.setTextColor(Color.rgb(215, 215, 215));
		MyProgressBar numberOfStall = new MyProgressBar(mActivity, null, android.R.attr.progressBarStyleHorizontal);
		LinearLayout.LayoutParams numberOfStallLp = new LinearLayout.LayoutParams(getViewWidth(448), getViewHeight(32));
		numberOfStallLp.setMargins(0, getViewHeight(28), 0, 0);
		numberOfStall.setLayoutParams(numberOfStallLp);		
		numberOfStall.setBackgroundColor(Color.rgb(66, 66, 66));
		// Progress is a whole percentage: 50152 likes against a 60000 target gives 5015200 / 60000
		// = 83. Counts above the target give more than 100, which ProgressBar clamps to its
		// default maximum of 100. A target of 0 throws here, and showWindow's catch prints it.
		numberOfStall.setProgress(likesNumber + "/" + stall , likesNumber * 100 / stall);
		textLayout.addView(numberText);
		textLayout.addView(numberOfStall);
		
		detailImg = new ImageButton(mActivity);
		LinearLayout.LayoutParams detailImgLp = new LinearLayout.LayoutParams(getViewWidth(230), getViewHeight(96));
		detailImgLp.setMargins(getViewWidth(56), getViewHeight(34), 0, 0);
		detailImg.setLayoutParams(detailImgLp);
		getDownloadImage(ImgName.MF_LIKES_DETAILS, new onLoadListener() {
			
			@Override
			public void onLoad(Drawable drawable, String msg) {
				if (drawable != null) {
					detailImg.setBackground(drawable);
				}
			}
		});
		// Each tap opens a new PackageDialog that lists rList as addRewardList filled it; tapping
		// outside the dialog closes it.
		detailImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PackageDialog pd = new PackageDialog(mActivity);
				pd.setCanceledOnTouchOutside(true);
				pd.show();
			}
		});
		
		gift.addView(giftImg);
		gift.addView(textLayout);
		gift.addView(detailImg);
		
		main.addView(title);
		main.addView(task);
		main.addView(gift);
		
		main_layout.addView(main);

		mWindow = main_layout;
		
		return mWindow;
	}
	
	/**
	 * Posts the removal to the UI thread so it can be called from any thread. Removing a view that
	 * is not attached throws, and the catch only prints that.
	 */
	private void removeView(final View view){
		if(view == null || mActivity == null)return;
		
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					mActivity.getWindowManager().removeView(view);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Scales from the 1080-pixel design width: on a 720-pixel screen, 70 becomes 720*70/1080 =
	 * 46.67, truncated to 46.
	 */
	private int getViewWidth(double x){
		return (int) ((screenWidth * x) / 1080);
	}
	
	/**
	 * Same scaling against the 1920-pixel design height; the double parameter accepts fractional
	 * design sizes such as 7.5.
	 */
	private int getViewHeight(double y){
		return (int) ((screenHeight * y) / 1920);
	}
	
	/**
	 * Static, so it needs no instance. It logs the result and passes it to
	 * LikeView.handleOnActivityResult on the UI thread of Constant.activity.
	 */
	public static void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		XinydUtils.logE("mafia onActivityResult"
				+ " requestCode: " + requestCode
				+ " resultCode: " + resultCode
				+ " data: " + data);

		Constant.activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				LikeView.handleOnActivityResult(Constant.activity, requestCode, resultCode, data);
			}
		});
	}
	
	/**
	 * Dialog with a full-screen theme that lists the rewards. The context must be an Activity,
	 * because the constructor casts it to set the owner.
	 */
	class PackageDialog extends Dialog {
		private Context mContext;
		public PackageDialog(Context context) {
			super(context, android.R.style.Theme);
			this.setOwnerActivity((Activity)context);
			mContext = context;
		}
		
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Requesting no title works here because it comes before setContentView; a feature
			// request after content is added throws.
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			
			final LinearLayout main = new LinearLayout(mContext);
			// 1080 by 1469 design pixels: the full width and about three quarters of the design
			// height.
			LinearLayout.LayoutParams mainLp = new LinearLayout.LayoutParams(getViewWidth(1080), getViewHeight(1469));
			main.setLayoutParams(mainLp);
			getDownloadImage(ImgName.MF_LIKES_REWARD_BACKGROUND, new onLoadListener() {
				
				@Override
				public void onLoad(Drawable drawable, String msg) {
					// getDownloadImage calls this only with a drawable it found.
					main.setBackground(drawable);
				}
			});
			main.setOrientation(LinearLayout.VERTICAL);
			
			ListView reward = new ListView(mContext);
			LinearLayout.LayoutParams rewardLp = new LinearLayout.LayoutParams(getViewWidth(940), getViewHeight(900));
			// The list sits 70 design pixels from the left and 308 from the top of the background
			// image.
			rewardLp.setMargins(getViewWidth(70), getViewHeight(308), 0, 0);
			reward.setLayoutParams(rewardLp);
			reward.setBackgroundColor(Color.TRANSPARENT);
			reward.setDivider(new ColorDrawable(Color.TRANSPARENT));  
			reward.setDividerHeight(getViewHeight(14));
			// Disabled so rows do not react to touches; the list only displays.
			reward.setEnabled(false);
			// The adapter gets rList itself, so it shows whatever addRewardList added before the
			// dialog opened.
			rAdapter = new RewardListAdapter(mActivity, rList);
			reward.setAdapter(rAdapter);
		
			main.addView(reward);
			
			setContentView(main);
		}
		
		/**
		 * Size and zero dimming are set after super.show(), by which point onCreate has run and
		 * the window is showing, so the new attributes apply to the visible dialog.
		 */
		public void show(){
			super.show();
			WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();
			layoutParams.width = getViewWidth(1080);
			layoutParams.height = getViewHeight(1469);
			layoutParams.dimAmount = 0;
			this.getWindow().setAttributes(layoutParams);
		}
	}
	
	/**
	 * Builds one row per RewardInfo: an icon for its type code, its name text and a badge with its
	 * count.
	 */
	private class RewardListAdapter extends BaseAdapter{
		private Context mContext;
		private List<RewardInfo> mList;
				
		public RewardListAdapter(Context ctx, List<RewardInfo> list){
			this.mContext = ctx;
			this.mList = list;
		}


		@Override
		public int getCount() {
			return mList == null ? 0 : mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList == null ? null : mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no distinct ids; every position reports 0.
			return 0;
		}
		
		/**
		 * Holds one row's views. addView nests the icon, name and count into itemMain and itemMain
		 * into main, and does nothing unless both containers exist.
		 */
		private class ViewHolder{
			public RelativeLayout main;
			public LinearLayout itemMain;
			public ImageView rewardImg;
			public TextView rewardText;
			public TextView rewardNumber;
			
			public void addView(){
				if(main != null && itemMain != null){
					itemMain.addView(rewardImg);
					itemMain.addView(rewardText);
					itemMain.addView(rewardNumber);
					
					main.addView(itemMain);
				}
			}
		}
		
		/**
		 * One holder field shared by all rows; it points at the holder of the row last built or
		 * recycled. The image callbacks below read it, which works because getDownloadImage calls
		 * them before getView returns.
		 */
		private ViewHolder viewHolder = null;

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// A new row is built only when no view is offered for reuse. A recycled view is
			// returned as it came, with its holder read back from the tag.
			RewardInfo rewardInfo = mList.get(position);
			Drawable image = null;
			
			if(view == null){
				viewHolder = new ViewHolder();
				
				viewHolder.main = new RelativeLayout(mContext);
				AbsListView.LayoutParams mainLp = new AbsListView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				viewHolder.main.setLayoutParams(mainLp);
				viewHolder.main.setBackgroundColor(Color.TRANSPARENT);
				
				viewHolder.itemMain = new LinearLayout(mContext);
				LinearLayout.LayoutParams itemMainLp = new LinearLayout.LayoutParams(getViewWidth(940), getViewHeight(136));
				itemMainLp.setMargins(0, getViewHeight(14), 0, 0);
				viewHolder.itemMain.setLayoutParams(itemMainLp);
				getDownloadImage(ImgName.MF_LIKES_REWARD_ITEM_BACKGROUND, new onLoadListener() {
					
					@Override
					public void onLoad(Drawable drawable, String msg) {
						viewHolder.itemMain.setBackground(drawable);
					}
				});
				viewHolder.itemMain.setOrientation(LinearLayout.HORIZONTAL);
				
				viewHolder.rewardImg = new ImageView(mContext);
				// Both sides use getViewHeight, so the icon stays square at 121 design pixels of
				// height on each side.
				LinearLayout.LayoutParams rewardImgLp = new LinearLayout.LayoutParams(getViewHeight(121), getViewHeight(121));
				rewardImgLp.setMargins(getViewWidth(6), getViewHeight(7.5), 0, 0);
				viewHolder.rewardImg.setLayoutParams(rewardImgLp);
				
				String imgName = "";
				// Type codes from addRewardList choose the icon: 1 gold, 2 money, 3 material, 4
				// time speed, 5 invest, 6 building, 7 team. Any other code leaves imgName empty
				// and the icon blank.
				switch (rewardInfo.getImgInfo()) {
				case 1:
					imgName = ImgName.MF_LIKES_REWARD_GOLD;
					break;
				case 2:
					imgName = ImgName.MF_LIKES_REWARD_MONEY;
					break;
				case 3:
					imgName = ImgName.MF_LIKES_REWARD_MATERIAL;
					break;
				case 4:
					imgName = ImgName.MF_LIKES_REWARD_TIME_SPEED;
					break;
				case 5:
					imgName = ImgName.MF_LIKES_REWARD_INVEST_SPEED;
					break;
				case 6:
					imgName = ImgName.MF_LIKES_REWARD_BUILDING_SPEED;
					break;
				case 7:
					imgName = ImgName.MF_LIKES_REWARD_TEAM_SPEED;
					break;
				default:
					break;
				}
				if(!TextUtils.isEmpty(imgName)){
					try {
						image = XinydUtils.getDrawable(String.valueOf(Constant.gameID) + "_" + imgName);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if(image != null){
						viewHolder.rewardImg.setBackground(image);
					}
				}
				
				viewHolder.rewardText = new TextView(mContext);
				LinearLayout.LayoutParams rewardTextLp = new LinearLayout.LayoutParams(getViewWidth(644), getViewHeight(136));
				rewardTextLp.setMargins(getViewWidth(56), 0, 0, 0);
				viewHolder.rewardText.setLayoutParams(rewardTextLp);
				viewHolder.rewardText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 34);
				viewHolder.rewardText.setTextColor(Color.WHITE);
				viewHolder.rewardText.setText(rewardInfo.getContent());
				viewHolder.rewardText.setGravity(Gravity.CENTER_VERTICAL);
				
				viewHolder.rewardNumber = new TextView(mContext);
				LinearLayout.LayoutParams rewardNumberLp = new LinearLayout.LayoutParams(getViewWidth(59), getViewHeight(71));
				viewHolder.rewardNumber.setLayoutParams(rewardNumberLp);
				// A packaged drawable named mf_likes_reward_number is set first, looked up in
				// Constant.resPackageName. It must exist there, because an unknown name gives
				// identifier 0 and getDrawable then throws. The downloaded image replaces it when
				// one is found.
				viewHolder.rewardNumber.setBackground(
						mContext.getResources().getDrawable(
								mContext.getResources().getIdentifier("mf_likes_reward_number", "drawable", Constant.resPackageName)));
				getDownloadImage(ImgName.MF_LIKES_REWARD_NUMBER, new onLoadListener() {
					
					@Override
					public void onLoad(Drawable drawable, String msg) {
						viewHolder.rewardNumber.setBackground(drawable);
					}
				});
				viewHolder.rewardNumber.setText(String.valueOf(rewardInfo.getNumber()));
				viewHolder.rewardNumber.setTextColor(Color.BLACK);
				viewHolder.rewardNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, 28);
				viewHolder.rewardNumber.setGravity(Gravity.CENTER_HORIZONTAL);
				
				viewHolder.addView();
				view = viewHolder.main;
				view.setTag(viewHolder);
			} else{
				viewHolder = (ViewHolder) view.getTag();
			}
			
			return view;
		}
		
	}
	
	/**
	 * One reward: imgInfo is the type code from addRewardList, content is the name text shown in
	 * the row, and number is the count shown in the badge.
	 */
	private class RewardInfo{
		private int imgInfo;
		private String content;
		private int number;
		
		public RewardInfo(int imgInfo, String content, int number){
			this.imgInfo = imgInfo;
			this.content = content;
			this.number = number;
		}
		
		public int getImgInfo(){
			return imgInfo;
		}
		
		public String getContent(){
			return content;
		}
		
		public int getNumber(){
			return number;
		}
	}
	
	//自定义进度条样式
	public class MyProgressBar extends ProgressBar{
		/**
		 * The label drawn over the bar. It must be set through setProgress(String, int) before the
		 * first draw, because onDraw measures it.
		 */
		String text;
	    Paint mPaint;

	    public MyProgressBar(Context context, AttributeSet attrs, int defStyle) {
	        super(context, attrs, defStyle);
	        initText();
	    }

	    public MyProgressBar(Context context, AttributeSet attrs) {
	        super(context, attrs);
	        initText();
	    }

	    public MyProgressBar(Context context) {
	        super(context);
	        initText();
	    }

	    /**
	     * Sets the label, such as 50152/60000, and the bar value in one call.
	     */
	    public synchronized void setProgress(String _text, int progress) {
	        setText(_text);
	        super.setProgress(progress);

	    }

	    @Override
	    protected synchronized void onDraw(Canvas canvas) {
	        super.onDraw(canvas);
	        Rect rect = new Rect();
	        this.mPaint.getTextBounds(this.text, 0, this.text.length(), rect);
	        // Moves the centre of the text bounds to the centre of the view. With width 448 and
	        // bounds centred at x 40, x = 224 - 40 = 184; with height 32 and a bounds centre of -6
	        // above the baseline, y = 16 + 6 = 22.
	        int x = (getWidth() / 2) - rect.centerX();
	        int y = (getHeight() / 2) - rect.centerY();
	        canvas.drawText(this.text, x, y, this.mPaint);
	    }

	    public void initText() {
	        this.mPaint = new Paint(); 
	        this.mPaint.setColor(Color.BLACK);
	        // A black 18-pixel text size that does not scale with the screen.
	        this.mPaint.setTextSize(18);    
	        this.mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
	    }

	    private void setText(String _text) {
	        this.text = _text;
	    }
	}
	
	/**
	 * Callback for getDownloadImage, which passes null as msg and calls it only when a drawable
	 * was found.
	 */
	public interface onLoadListener {
		public void onLoad(Drawable drawable, String msg);
	}

}
