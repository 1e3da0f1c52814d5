/*
 * Application object that creates one ServiceHolder in onCreate and hands out its services through
 * static getters, so every page shares the same instances. It also keeps process-wide state: a
 * push Intent waiting for the home page, the launch Activity, running and quitting flags, and an
 * offline switch in SharedPreferences. Every static helper reads the static instance, so none may
 * be called before onCreate has run.
 */
package com.telralor.game;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.telralor.game.master.ServiceHolder;
import com.telralor.game.master.account.AccountRegistrar;
import com.telralor.game.master.account.CouponHelper;
import com.telralor.game.master.account2.AppSession;
import com.telralor.game.master.live.LiveRoomManager;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.master.order.PromotionManager;
import com.telralor.game.master.report.ErrorLogger;
import com.telralor.game.master.welcome.WelcomeMaster;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * 应用入口：持有各服务（见 ServiceHolder），各页面通过这里取得同一个实例
 */
public class GameApp extends Application {
	private static final Logger LOG = Logger.getLogger(GameApp.class);

	private static final String APP_PREF = "game_app";
	private static final String OFFLINE_MODE_KEY = "offline_mode";

	/**
	 * Set in onCreate and null until then, so static helpers called earlier throw
	 * NullPointerException.
	 */
	private static GameApp instance = null;
	/**
	 * Process-wide lifecycle flags: prepareLaunch sets running, quit sets quitting and clears
	 * running, and onCreate clears quitting for a new process.
	 */
	private static boolean quitting = false;
	private static boolean running = false;

	private ServiceHolder services;

	/**
	 * 推送消息启动应用时的 Intent（带 Title_Key/Content_Key），由首页处理
	 */
	public Intent pushIntent = null;
	private Activity launchActivity = null;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		quitting = false;
		services = new ServiceHolder(this);
		// ApiClient 的回调 Handler 绑定创建它的线程，须在主线程创建
		services.getOrderService();
		ApiClient.initServers(this);
		// Skips init when the shared loader is already set up, so only one configuration is
		// applied.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		}
	}

	public static GameApp getInstance() {
		return instance;
	}

	private static ServiceHolder services() {
		return instance.services;
	}

	// 服务
	// =============================================================================
	public static ApiClient getApiClient(Context context) {
		// Each getter below returns the object from one ServiceHolder accessor under the getter's
		// declared type; this one returns the order service, the same call onCreate makes on the
		// main thread.
		return services().getOrderService();
	}

	public static AppSession getAccountManager(Context context) {
		return services().getCouponService();
	}

	public static CouponHelper getLoginManager(Context context) {
		return services().getUserService();
	}

	public static LiveRoomManager getLiveRoomManager(Context context) {
		return services().getGoodsService();
	}

	public static WelcomeMaster getWelcomeMaster(Context context) {
		return services().getWalletService();
	}

	public static AccountRegistrar getAccountRegistrar(Context context) {
		return services().getDeviceService();
	}

	public static PromotionManager getPromotionManager(Context context) {
		return services().getDeliveryService();
	}

	public static ErrorLogger getErrorLogger(Context context) {
		return services().getReportService();
	}

	/**
	 * Returns the application itself rather than a separate service object.
	 */
	public static GameApp getLaunchMaster(Context context) {
		return instance;
	}

	/**
	 * 记录启动页；推送点击带来的 Intent 留给首页处理
	 */
	public void setLaunchActivity(Activity activity, Intent intent) {
		// A later call replaces the remembered launch Activity.
		this.launchActivity = activity;
		// Only Intents carrying Content_Key count as push launches; any other Intent leaves an
		// earlier pushIntent in place.
		if (intent != null && intent.hasExtra("Content_Key")) {
			this.pushIntent = intent;
		}
	}

	// 应用信息
	// =============================================================================
	public static String getAppVersion(Context context) {
		try {
			// Reads versionName for this package; on any exception it logs and returns "".
			PackageInfo info = instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0);
			return info.versionName;
		} catch (Exception e) {
			LOG.error("getAppVersion", e);
			return "";
		}
	}

	public static boolean isDebug() {
		// True when the installed build has the debuggable flag set.
		return (instance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * 选择服务器品牌：包名为正式包时使用主品牌
	 */
	public static boolean isPrimaryBrand() {
		// Compares the running package name with one fixed release package name; any other package
		// name gives false.
		return "com.telralor.game.cn".equals(instance.getPackageName());
	}

	public static boolean isOfflineMode() {
		// Defaults to false when the flag was never written.
		return instance.getSharedPreferences(APP_PREF, Context.MODE_PRIVATE).getBoolean(OFFLINE_MODE_KEY, false);
	}

	public static void setOfflineMode(boolean offline) {
		// commit writes synchronously, so a following isOfflineMode call already sees the new
		// value.
		instance.getSharedPreferences(APP_PREF, Context.MODE_PRIVATE).edit().putBoolean(OFFLINE_MODE_KEY, offline).commit();
	}

	/**
	 * 应用数据目录下的子目录（以 / 结尾），不存在时创建
	 */
	public static String getDataPath(String subDir) {
		// The path always ends with a slash, so callers can append a file name directly.
		String path = instance.getFilesDir().getAbsolutePath() + "/";
		if (subDir != null) {
			// Collapses repeated slashes: subDir "img/" first gives ".../files/img//", which
			// becomes ".../files/img/", and a leading slash in subDir does not double up either.
			path = (path + subDir + "/").replaceAll("/+", "/");
		}
		// Creates the directory and any missing parents; an existing directory is left as it is.
		new File(path).mkdirs();
		return path;
	}

	// 生命周期
	// =============================================================================
	public static void prepareLaunch() {
		running = true;
	}

	public static boolean isRunning() {
		return running;
	}

	public static boolean isQuitting() {
		return quitting;
	}

	public static void quit() {
		// quitting stays true until a new Application instance runs onCreate.
		quitting = true;
		running = false;
	}

	/**
	 * 退出应用：回到启动页并由它结束进程
	 */
	public static void exitApp(Activity activity) {
		// CLEAR_TOP with NEW_TASK brings an existing LaunchActivity to the front and finishes the
		// activities above it; QUIT_EXTRA then marks the request as an exit.
		Intent intent = new Intent(activity, com.telralor.game.ui.welcome.LaunchActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(com.telralor.game.ui.welcome.LaunchActivity.QUIT_EXTRA, true);
		activity.startActivity(intent);
		activity.finish();
	}
}
