/*
 * Publishes a share post, then uploads its pictures under the share number the server returns.
 * Callers set the content, share number, pictures and upload callback, then call share. canShare
 * is a hook that allows sharing here, and postShare sends the uuid, content and picture count.
 * onShareResult parses the reply and keeps its shno. notifyResult then tells the PublishListener
 * and either completes on failure or lets finishShare run the picture upload through shareData,
 * forwarding its events to the callback. setCallback must run before an upload starts, since the
 * forwarding listener calls it without a null check.
 */
package com.telralor.game.ui.faxian;

import android.app.Activity;

import com.telralor.game.GameApp;
import com.telralor.game.master.ImageUploadQueue;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.master.publish.PicList;
import com.telralor.game.master.publish.PicUpload;
import com.telralor.game.master.publish.PublishListener;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.ResponseUtil;
import com.telralor.game.util.params.ParamList;

import org.json.JSONException;
import org.json.JSONObject;

//炫耀，晒单
public class ShareHappyHelper {
	
	// 分享
	final int modeNone = 0;
	final int modeShare = 1;
	
	Activity activity;
	protected PublishListener listener;
	
    /**
     * Created lazily by addShareItem or setPictures; isReady treats null as nothing to upload.
     */
    PicUpload shareData;
 // 分享            start 
    protected String content = "";
    protected String shareNo = ""; 
    /**
     * Set only by setPictures, to the number of paths given; addShareItem leaves it unchanged.
     */
    int picCount = 0;
    
   

	ImageUploadQueue.UploadListener callback;


    public ShareHappyHelper(Activity activity, PublishListener listener) {
    	this.listener = listener;
    	this.activity = activity;
    	
    }

	public void setContent(String content) {
		this.content = content;
	}
	

	public void setShareNo(String tradeNo) {
		this.shareNo = tradeNo;
	}

	public void setCallback(ImageUploadQueue.UploadListener callback) {
		this.callback = callback;
	}

	public void addShareItem(PicList item) {
		if (this.shareData == null) {
			this.shareData = new PicUpload();
		}
		this.shareData.setImageList(item);
	}

	
	public void setPictures(String[] paths) {
		if (paths != null) {
			if (this.shareData == null) {
				this.shareData = new PicUpload();
			}
			this.shareData.upload(0, paths);
			this.picCount = paths.length;
		}
	}

 // 分享             end 	

	protected String buildPayload() {
		ParamList params = new ParamList();
		
		String uuid = GameApp.getAccountManager(activity).getUserInfo().getUuid();
        
        params.addParam("share_uuid", uuid);
        params.addParam("content", content);
        params.addParam("pic_count", String.valueOf(picCount));
		return JsonUtil.toJson(params);
	}
	
	public boolean share() {
		if (this.canShare() == false) {	// 检测条件是否满足
			return false;
		}
	
		this.postShare();
		return true;
	}
	
	private boolean postShare() {		
		String payload = buildPayload();
		ParamList params = new ParamList();
		// Each CRLF pair in the payload text becomes the four characters backslash, r, backslash,
		// n before sending.
		params.addParam("jsondata", payload.replace("\r\n", "\\r\\n"));
		params.addParam("jsonver", ""+ResponseUtil.JSON_VERSION);
		
		ApiClient.StringCallback listener = new ApiClient.StringCallback() {
		
			@Override
			public void onSuccess(String content) {
				onShareResult(true, content);
			}
			
			@Override
			public void onResult(int code, String content) {
				// CODE_SUCCESS is not treated as a failure here; any other result reports failure
				// with empty content, which then fails JSON parsing.
				if (code != ApiClient.ResultCallback.CODE_SUCCESS) {
					onShareResult(false, "");
				}
			}			
		};

		String url = ApiClient.httpsBaseUrl + "/mall/index.php/faxian/share_happy/";

		// The client is taken from the application instance, not from the activity.
		GameApp.getApiClient(GameApp.getInstance()).post3(url, params, true, listener);
		return true;
	}
	

	protected boolean canShare()  {
		return true;
	}
	
	// 分享
	protected void onShareResult(boolean success, String content) {	
		if (this.shareNo.equals("") == false) {

		}
		
		String errorMsg = "";
		try {
			JSONObject object = new JSONObject(content);
			if (success) {
				success = ResponseUtil.isSuccess(object , content);
			}
			
			if (success == false) {
				errorMsg = JsonUtil.getString(object, "msg", "");
			}
			
			// If the reply has no shno, the number given by setShareNo is kept, and an empty
			// number turns the result into a failure; for example, a successful reply with no shno
			// and no earlier setShareNo ends with success false.
			this.shareNo = JsonUtil.getString(object, "shno", this.shareNo);
			success = !shareNo.equals("") ? success : false;
		} catch (JSONException e)  {
			// A body that is not JSON, including the empty content from the failure path, reports
			// failure with an empty message.
			success = false;
		} 
		
		notifyResult(success, errorMsg);
	}

	
	/**
	 * The listener hears the raw result first; then a failure completes the flow, or pictures are
	 * uploaded under the share number.
	 */
	void notifyResult(boolean success, String errorMsg) {
		if (this.listener != null && this.listener.isActive()) {
			this.listener.onResponse(this, success, errorMsg);
		}

		if (success == false) {
			if (this.listener != null && this.listener.isActive()) {
				this.listener.onComplete(this);
			}
		} else {
			this.finishShare();
		}
	}
	
	/**
	 * With no queued pictures the share completes here, without an upload.
	 */
	void finishShare() {
		if (!isReady()) {
			if (this.listener != null && this.listener.isActive()) {
				this.listener.onComplete(this);
			}

			return;
		}
		// forward upload events to the caller's callback and report completion to the listener
		this.shareData.uploadWithParams( "sharehappy", "", this.shareNo, new ImageUploadQueue.UploadListener() {
			// A cancel reaches callback.onFinished but not listener.onComplete; only onFinished
			// reports completion to the listener.
			@Override
			public boolean isActive() {
				return ShareHappyHelper.this.callback.isActive();
			}

			@Override
			public void onCancelled() {
				ShareHappyHelper.this.callback.onFinished();
			}

			@Override
			public boolean onItemResult(int index, String name, int code, boolean success, String message) {
				return ShareHappyHelper.this.callback.onItemResult(index, name, code, success, message);
			}

			@Override
			public void onFinished() {
				ShareHappyHelper.this.callback.onFinished();
				if (ShareHappyHelper.this.listener != null && ShareHappyHelper.this.listener.isActive()) {
					ShareHappyHelper.this.listener.onComplete(ShareHappyHelper.this);
				}
			}
		});
	}
	
	boolean isReady() {
		// True only when shareData exists and reports changes.
		return this.shareData == null ? false : this.shareData.hasChanges();
	}

	
}
