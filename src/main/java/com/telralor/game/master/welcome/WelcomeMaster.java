/*
 * Keeps the welcome screen's state: whether the intro guide should show for the installed version,
 * which update version was already prompted, and the result of a remote update check. Guide and
 * prompt state live in two SharedPreferences files, and the guide's stored version is compared
 * with the installed version code on every load. checkUpdate fetches JSON asynchronously into
 * updateInfo. checkHasNewVersion, describeUpdate and getUpdateInfo read that field, so they only
 * have data once the response has arrived. A nested loader fetches a welcome image and hands it to
 * a callback.
 */
package com.telralor.game.master.welcome;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.view.View;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.AppUtil;
import com.telralor.game.chongnengbase.HttpUtil;
import com.telralor.game.cn.R;
import com.telralor.game.roots.MasterRoot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.Reader;
import java.util.List;

import org.apache.log4j.Logger;

public class WelcomeMaster extends MasterRoot {

	public static final String WELCOME_NAV_PREF = "welcome_nav_info";

	public static final String UPDATE_INFO_PREF = "update_info";
	public static final String PROMPT_VERSION_KEY = "np_prompt_version";

	// 更新类型
	public static enum UpdateType {
		ACTIVE, FORCE, OPTIONAL
	};

	public static final String EMPTY = "";
	private static final Logger LOG = Logger.getLogger(WelcomeMaster.class);

	private Context context = null;
	/**
	 * After construction this always holds the latest loadNavInfo result, so isShowNav does not
	 * see null.
	 */
	private NavInfo navInfo = null;
	/**
	 * Installed version code, refreshed on each setNavInfo call; it is -1 until then.
	 */
	private int appVersion = -1;
	private boolean updateChecked = false;
	private boolean welcomeEnabled = true;

	private class ThreadHolder {
		Thread thread;
		ThreadHolder() {
			thread = new Thread(new Runnable() {
				@Override
				public void run() {
				}
			});
		}
		public void start() {
			thread.start();
		}
	}

	public WelcomeMaster(Context context) {
		super(context);
		// Assigned before setNavInfo, because loading the guide state reads preferences through
		// this context.
		this.context = context;

		// A null argument saves nothing and only loads the stored state.
		setNavInfo(null);
	}

	public void setNavInfo(NavInfo newInfo) {
		navInfo = newInfo;
		// Read before saving, because saveNavInfo reloads through loadNavInfo, which compares
		// against appVersion.
		appVersion = AppUtil.getVersionCode(context);
		if (newInfo != null) {
			saveNavInfo(navInfo);
		}
		// Reloading recomputes showNav from versions, so the cached flag may differ from the one
		// passed in.
		navInfo = loadNavInfo();
	}

	public NavInfo loadNavInfo() {
		NavInfo info = new NavInfo();
		SharedPreferences pref = context.getSharedPreferences(WELCOME_NAV_PREF, Context.MODE_PRIVATE);
		int version = pref.getInt(NavInfo.VERSION_KEY, -1);
		info.setVersion(version);
		// The guide shows when the installed build is newer than the last build that saw it, and a
		// missing key reads -1, so a fresh install shows it. For example, appVersion 5 with stored
		// 4 gives true, and stored 5 gives false.
		info.setShowNav(appVersion > version);

		LOG.info("=====> Welcome Master getNavInfoFromSp [SHOW_NAV:" + info.isShowNav() + ", VERSION:"
				+ info.getVersion() + ", appVer:" + appVersion + "]");
		return info;
	}

	public void saveNavInfo(NavInfo info) {
		LOG.debug("saveNavInfo");

		SharedPreferences pref = context.getSharedPreferences(WELCOME_NAV_PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean(NavInfo.SHOW_NAV_KEY, info.isShowNav());
		edit.putInt(NavInfo.VERSION_KEY, info.getVersion());
		// commit applies the edit before returning, so the reload below sees the new version.
		edit.commit();
		navInfo = loadNavInfo();

		LOG.info("=====> Welcome Master saveNavInfo [SHOW_NAV:" + info.isShowNav() + ", VERSION:" + info.getVersion()
				+ "]");
	}

	public boolean isPromptedVersion(int version) {
		SharedPreferences pref = context.getSharedPreferences(UPDATE_INFO_PREF, Context.MODE_PRIVATE);
		// A missing key reads as 0, so any nonzero version counts as not yet prompted.
		int prompted = pref.getInt(PROMPT_VERSION_KEY, 0);
		return prompted == version;
	}

	public void savePromptVersion(int version) {
		SharedPreferences pref = context.getSharedPreferences(UPDATE_INFO_PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putInt(PROMPT_VERSION_KEY, version);
		edit.commit();
	}

	public boolean isShowNav() {
		return navInfo.isShowNav();
	}

	public void markNavShown() {
		// Storing the current version makes the next load compare equal, so the guide stays hidden
		// until the version code grows.
		navInfo.setVersion(appVersion);
		saveNavInfo(navInfo);
	}

	public interface UpdateCheckCallback {
		void onCheckFinished(boolean hasNewVersion);
	}
	
	/**
	 * Last parsed update response. It is null until a check stores one, and it is written on
	 * OkHttp's callback thread.
	 */
	private VersionInfo updateInfo = null;

	public void checkUpdate(@Nullable final UpdateCheckCallback callback) {
		String channel = AppUtil.getChannel(getAppContext());
		int versionCode = AppUtil.getVersionCode(getAppContext());
		String url = "";
		url = String.format("%s?channel=%s", url, channel);
		LOG.info("=====> Welcome Master checkUpdateInfo url:" + url);

		OkHttpClient client = new OkHttpClient();
		Request req = HttpUtil.RequestHelper.attachContext(new Request.Builder(), getAppContext()).url(url).build();
		Call call = client.newCall(req);
		// enqueue runs the request off the calling thread and calls back later, so updateInfo is
		// not yet set when checkUpdate returns.
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				LOG.error("=====> checkUpdateInfo onFailure!" + e.toString());
				e.printStackTrace();
				if (callback != null) {
					callback.onCheckFinished(false);
				}
			}

			@Override
			public void onResponse(Response resp) throws IOException {
				Reader reader = resp.body().charStream();

				Gson gson = new Gson();
				try {
					// If parsing throws, updateInfo keeps what an earlier check stored; a parse
					// that yields null clears it.
					updateInfo = gson.fromJson(reader, versionType.getType());
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (updateInfo != null) {
					LOG.info("=====> checkUpdateInfo onResponse! [updateType:" + updateInfo.updateType + ", version:"
							+ updateInfo.version + "(" + GameApp.getAppVersion(getAppContext()) + ")"
							+", versionCode:" + updateInfo.versionCode + "("
							+ AppUtil.getVersionCode(getAppContext()) + ")" + ", updateUrl:" + updateInfo.updateUrl
							+ ", updateDescription:" + updateInfo.updateDescription + "]");
				} else {
					LOG.error("=====> checkUpdateInfo onResponse! CheckUpdateInfo is NULL!");
				}

				if (callback != null) {
					// true here means a response arrived, not that a newer version exists;
					// checkHasNewVersion decides that.
					callback.onCheckFinished(true);
				}
			}
		});
	}

	/**
	 * Dereferences updateInfo directly, so it needs a check to have stored a result first.
	 */
	public String describeUpdate() {
		return "[updateType:" + updateInfo.updateType + ", version:" + updateInfo.version + "("
				+ GameApp.getAppVersion(getAppContext()) + ")" +", versionCode:" + updateInfo.versionCode + "("
				+ AppUtil.getVersionCode(getAppContext()) + ")" + ", updateUrl:" + updateInfo.updateUrl
				+ ", updateDescription:" + updateInfo.updateDescription + "]";
	}

	/**
	 * Last computed answer, kept unchanged while updateInfo is null; it starts false.
	 */
	private boolean hasNewVersion = false;

	public boolean checkHasNewVersion() {
		if (updateInfo != null) {
			// For example, a server versionCode of 12 against an installed 11 gives true, while 11
			// or lower gives false.
			if (updateInfo.versionCode > AppUtil.getVersionCode(getAppContext())) {
				hasNewVersion = true;
			} else {
				hasNewVersion = false;
			}
		}
		return hasNewVersion;
	}

	public VersionInfo getUpdateInfo() {
		return updateInfo;
	}
	
	boolean enabled = true;
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isUpdateChecked() {
		return updateChecked;
	}

	public void setUpdateChecked(boolean updateChecked) {
		this.updateChecked = updateChecked;
	}

	public boolean isWelcomeEnabled() {
		return welcomeEnabled;
	}

	public void setWelcomeEnabled(boolean welcomeEnabled) {
		this.welcomeEnabled = welcomeEnabled;
	}

	public String getTopActivityInfo(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the front task is requested; if the call returns null, the result is an empty
		// string.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);

		String info = "";
		if (tasks != null) {
			info += "Activity count:";
			info += tasks.get(0).numActivities;
			info += "\nTop Activity:";
			info += tasks.get(0).topActivity.toString();
		}

		return info;
	}

	public interface ImageLoadCallback {
		void onImageLoaded(String imageUri, View view, Bitmap loadedImage);
	}

	/**
	 * Gson type token for VersionInfo, used by checkUpdate's response parser.
	 */
	TypeToken<VersionInfo> versionType = new TypeToken<VersionInfo>() {
	};

	public class WelcomeImageLoader {

		String imageUrl = "";
		ImageLoadCallback callback = null;

		/**
		 * Null or empty URLs are ignored. The image is decoded at 100x100 with stretching and
		 * cached in memory and on disk, and the bundled welcome drawable shows while loading and
		 * on failure.
		 */
		public void loadImage2(String channel, String url, ImageLoadCallback callback) {
			if (url == null || url.equals("")) {
				return;
			}

			imageUrl = url;
			this.callback = callback;
			ImageSize imageSize = new ImageSize(100, 100);
			DisplayImageOptions options;
			options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.game_welcome)
					.showImageOnFail(R.drawable.game_welcome).cacheInMemory(true).cacheOnDisk(true)
					.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(false)
					.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
			ImageLoader.getInstance().loadImage(imageUrl, imageSize, options,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							LOG.info("=====> Get Welcome Image Success! imageUri:" + imageUri + ", original url:"
									+ imageUrl);
							if (WelcomeImageLoader.this.callback != null) {
								// The callback gets the URL as passed in, not the imageUri the
								// loader reports. Both are read from this loader's fields at
								// completion rather than captured per call.
								WelcomeImageLoader.this.callback.onImageLoaded(imageUrl, view, loadedImage);
							}
						}
					});
		}
	}
}
