/*
 * Builds and submits a listing-publish request, then drives the follow-up image upload and reports
 * each stage to a PublishListener. Callers fill the form through setters and setSaleInfo, then
 * call submit. submit validates server info, serializes every field plus subclass and extra params
 * into one JSON string, and posts it asynchronously. The response updates dbNo and the deposit
 * state, then notifyResult either ends the flow with onComplete or starts uploadItems. uploadItems
 * ends with onComplete right away when there are no image changes, or after the upload finishes.
 * Subclasses expose optional capabilities through getInterfaceImpl, which returns an object for a
 * string key or null.
 */
package com.telralor.game.master.publish;

import android.content.Context;

import com.telralor.game.GameApp;
import com.telralor.game.master.ImageUploadQueue;
import com.telralor.game.master.catalog.GameConfig;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.master.account2.UserInfo;
import com.telralor.game.master.mallitems.DepositList;
import com.telralor.game.master.mallitems.DiscountList2;
import com.telralor.game.master.mallitems.ExtraFeeMap;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.ResponseUtil;
import com.telralor.game.util.params.ParamList;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PublishForm {
	protected PublishListener listener;
	
	/**
	 * The catalog item being published; it must be set through setSaleInfo before the request is
	 * built or the unit name is read, since both dereference it.
	 */
	protected SaleItem saleInfo;
	protected String title = "";
	private String extraText = "";
	/**
	 * Starts true and is overwritten from is_enough_commodity_deposit in each parsed response,
	 * which defaults to true when the key is absent.
	 */
	private boolean enoughDeposit = true;
    /**
     * Empty means a new listing. Once a response returns dbno it is kept, so a later submit sends
     * dbno and the image upload targets that listing.
     */
    protected String dbNo = "";
    /**
     * The value 1 adds the encrypted account fields and leaves out the sale time range.
     */
    private int tradeType = 0;
    private AccountInfo accountInfo = null;
    private String startTime = "";
    private String endTime = "";
    private boolean limited = false;
    private int limitOrderCount = 0;
    private int limitQty = 0;
    private String minQty = "";
    private String stock = "";
    private String unitQty = "";
    private String unitName = "";
    private String unitPrice = "";
    private boolean hasDeposit = false;
    private boolean hasDdSafeDeposit = false;
    private String sellerGameOs = "";
    private int discountType = 0;
    private String discountOriginalPrice;
    private DiscountList2 buyDiscounts;
    private ExtraFeeMap extraItems;
	PicUpload images;
    private String needDeposit = "";
    private DepositList buyExtraDeposits;
    /**
     * Created lazily by addExtraParam and appended after every other param when the request is
     * built.
     */
    ParamList extraParams;
    private int pendingCount;
    
    /**
     * Must be set through setCallback before a successful submit that has image changes, because
     * the upload listener forwards to it without a null check.
     */
    ImageUploadQueue.UploadListener callback;
    
    final int noneValue = 0;
    final int oneValue = 1;

    public PublishForm(PublishListener listener) {
    	this.listener = listener;
    }
	
	public void setTitle(String title) {
        this.title = title;
    }

    public boolean isEnoughDeposit() {
        return this.enoughDeposit;
    }
    
    public void setDbNo(String dbno) {
    	this.dbNo = dbno;
    }
    
    public void setTradeType(int type) {
        this.tradeType = type;
    }

    public void setAccountInfo(AccountInfo info) {
        this.accountInfo = info;
    }
    
    /**
     * Turns minutes of the day into clock strings, and the end is padded to the last second of its
     * minute. For example, startMinute 90 gives "01:30:00", and endMinute 1439 gives "23:59:59".
     */
    public void setTimeRange(int startMinute, int endMinute) {
    	this.startTime = String.format("%02d:%02d:00", startMinute/60, startMinute - startMinute/60*60);
    	this.endTime = String.format("%02d:%02d:59", endMinute/60, endMinute - endMinute/60*60);
    }
    
    public String getStartTime() {
    	return this.startTime;
    }
    
    public String getEndTime() {
    	return this.endTime;
    }
    
    public void setLimited(boolean limit) {
    	this.limited = limit;
    }
    
    public void setLimitOrderCount(int cnt) {
    	this.limitOrderCount = cnt;
    }
    
    public void setLimitQty(int qty) {
    	this.limitQty = qty;
    }
    
    public void setCallback(ImageUploadQueue.UploadListener callback) {
    	this.callback = callback;
    }
    
    /**
     * Both image setters create the upload holder on first use, so they can be called in any
     * order.
     */
    public void addImage(PicList pic) {
    	if (this.images == null) {
    		this.images = new PicUpload();
    	}
    	
    	this.images.setImageList(pic);
    }
    
    public void setImages(String[] imagePaths) {
    	if (this.images == null) {
    		this.images = new PicUpload();
    	}
    	this.images.upload(0, imagePaths);
    }
    
    /**
     * A unit name set on the form overrides the catalog item's unit name; an empty string counts
     * as unset.
     */
    public String getUnitName() {
    	if (this.unitName.length() > 0) {
    		return this.unitName; 
    	} else {
    		return this.saleInfo.getUnitName();
    	}
    }
    
    public String getUnitPrice() {
    	return this.unitPrice;
    }
    
    public String getUnitQty() {
    	return this.unitQty;
    }
    
    public String getMinQty() {
    	if (this.minQty.length() == 0) {
    		return "1";  // 最低购买量
    	} else {
    		return this.minQty;
    	}
    	
    }
    
    public String getStock() {
    	return this.stock;
    }
    
    public void setMinQty(String qty) {
    	this.minQty = qty;
    }
    
    public void setStock(String stock) {
    	this.stock = stock;
    }
    
    public void setUnitQty(String unitQty) {
    	this.unitQty = unitQty;
    }
    
    public void setUnitName(String unitName) {
    	this.unitName = unitName;
    }
    
    public void setUnitPrice(String unitPrice) {
    	this.unitPrice = unitPrice;
    }

    public void setHasDeposit(boolean hasDeposit) {
    	this.hasDeposit = hasDeposit;
    }

    public void setHasDdSafeDeposit(boolean hasDdSafeDeposit) {
    	this.hasDdSafeDeposit = hasDdSafeDeposit;
    }

    public void setSellerGameOs(String os) {
    	this.sellerGameOs = os;
    }

    public void setDiscountType(int type) {
    	this.discountType = type;
    }

    public void setDiscountOriginalPrice(String price) {
    	this.discountOriginalPrice = price;
    }

    public void setBuyDiscounts(DiscountList2 discounts) {
    	this.buyDiscounts = discounts;
    }

    public void setBuyExtraDeposits(DepositList deposits) {
    	buyExtraDeposits = deposits;
    }

    public void setExtraItems(ExtraFeeMap items) {
    	extraItems = items;
    }

    public String getNeedDeposit() {
    	return this.needDeposit;
    }
    
    public void setSaleInfo(SaleItem info) {
    	saleInfo = info;
    }
    
    public void addExtraParam(String name, String value) {
    	if (extraParams == null) {
    		extraParams = new ParamList();
    	}
    	
    	extraParams.addParam(name, value);
    }
    
    public static String getBaseUrl(Context context) {
    	UserInfo user = GameApp.getAccountManager(context).getUserInfo();
    	if (user.isStudio()) {
        	return user.getStudioUuid();
    	} else {
    		return user.getUuid();
    	}
    }
    
    /**
     * trade_type is always sent. For tradeType 1, accountInfo must have been set, or calling
     * encrypt on it throws.
     */
    private void addTradeParams(ParamList params) {
        params.addParam("trade_type",  this.tradeType + "");
    	if (this.tradeType == 1) {
    		AccountInfo info = this.accountInfo.encrypt();
    		params.addParam("game_account", info.gameAccount);
    		params.addParam("game_sub_account", info.gameSubAccount);
    		params.addParam("game_password", info.gamePassword);
    		params.addParam("seller_role", info.sellerRole);
    	}
    }
    
    /**
     * Order matters here. The base fields come first, then subclass params, then the extra params,
     * so anything a caller adds through addExtraParam follows all the built-in keys.
     */
    protected String buildPostData() {
    	 ParamList params = new ParamList();
    	 params.addParam("title", JsonUtil.escape(title));
    	 params.addParam("prefix", saleInfo.getPrefix());
         params.addParam("category", saleInfo.categoryName);
         params.addParam("root_category", saleInfo.categoryId + "");
         params.addParam("ui_func", saleInfo.uiFunc);
         params.addParam("mall_func", saleInfo.mallFunc);
         params.addParam("need_match_server", saleInfo.getParam("need_match_server", "0"));
         params.addParam("sale_type", saleInfo.saleType.ordinal() + "");

         params.addParam("category_type", "" + saleInfo.getCategoryType().typeId);

         if (!this.dbNo.equals("")) {
     		params.addParam("dbno", this.dbNo);
         }
         
         addTradeParams(params);
         
         params.addParam("unit_price", getUnitPrice());
         params.addParam("unit_qty", getUnitQty());
         params.addParam("unit_name", getUnitName());
         params.addParam("stock", getStock());
         params.addParam("minqty", getMinQty());
         
         // The key is the same string as IPublishServerInfo.PUBLISH_SERVER_INFO, so a subclass
         // that returns itself for that name gets its region and server sent.
         IPublishServerInfo serverpub = (IPublishServerInfo) this.getInterfaceImpl("IPublishServerInfo");
         if (serverpub != null) {
        	 String region = serverpub.getRegion();
        	 params.addParam("seller_server", serverpub.getServer());
        	 params.addParam("seller_region", region);
         }
         
         if (GameConfig.isMobileGame(saleInfo.gameName)) {
        	 params.addParam("game_category", "1");
         }

         if (this.sellerGameOs.length() > 0) {
        	 params.addParam("seller_game_os", this.sellerGameOs);
         }
         
         // Account trades (tradeType 1) send no sale time window, even when the subclass provides
         // one.
         if (this.tradeType != 1) {
	         ISaleTimeInfo timeinfo = (ISaleTimeInfo)this.getInterfaceImpl("ISaleTimeInfo");
	         if (timeinfo != null) {
		         params.addParam("sale_starttime", timeinfo.getStartTime());
		         params.addParam("sale_endtime", timeinfo.getEndTime());
	         }
         }
         
         // The tag is sent only for viewType 1 or charge items.
         if (saleInfo.getViewType() == 1 || saleInfo.isTypeCharge()) {
        	 params.addParam("tag", JsonUtil.escape(getTag()));
         }
         params.addParam("game", saleInfo.gameName);
         params.addParam("islimit", this.limited ? "1" : "0");
         params.addParam("limit_order_count", "" + this.limitOrderCount);
         params.addParam("limit_qty", "" + this.limitQty);

         // discountType 0 means no discount, so the original price is not sent and may stay null.
         if (this.discountType != 0) {
	         params.addParam("discount_type", "" + this.discountType);
	         params.addParam("discount_original_price", this.discountOriginalPrice);
         }

         // Normal sales use has_deposit_nostock, and DD sales use has_deposit_complete plus
         // has_deposit_ddsafe. Any other sale type sends neither.
         if (saleInfo.saleType == SaleItem.SaleType.SaleType_Normal) {
        	 params.addParam("has_deposit_nostock", this.hasDeposit ? "1" : "0");
         } else if (saleInfo.saleType == SaleItem.SaleType.SaleType_DD) {
        	 params.addParam("has_deposit_complete", this.hasDeposit ? "1" : "0");
        	 params.addParam("has_deposit_ddsafe", this.hasDdSafeDeposit ? "1" : "0");
         }

         if (this.buyDiscounts != null) {
        	  params.addParam("buy_sale_discount_items", this.buyDiscounts.toJsonString(this.buyDiscounts.getItems()));
         }

         if (this.buyExtraDeposits != null) {
        	  params.addParam("buy_extra_deposit_items", this.buyExtraDeposits.toJsonString(this.buyExtraDeposits.getDeposits()));
         }

         if (extraItems != null) {
        	 // Each extra-fee type is serialized separately and only when it has at least one
        	 // item.
        	 if (extraItems.countByType("upspeed") > 0) {
        		 params.addParam("extra_upspeed_items", extraItems.toJsonString(extraItems.getItemsByType("upspeed")));
        	 }

        	 if (extraItems.countByType("upwins") > 0) {
        		 params.addParam("extra_upwins_items", extraItems.toJsonString(extraItems.getItemsByType("upwins")));
        	 }
         }

         addSubclassParams(params);
         
         appendExtraParams(params);
         
         return JsonUtil.toJson(params);
    }
    
    private void appendExtraParams(ParamList params) {
    	if (this.extraParams == null) return ;
    	
    	if (this.extraParams.size() > 0) {
    		for (NameValuePair  pair : this.extraParams) {
    			// Pairs with a null value are dropped instead of being sent.
    			if (pair.getValue() != null) {
    				params.add(pair);
    			}
    		}    		
    	}
    }
    
    abstract public void addSubclassParams(ParamList params);

    /**
     * @param name interface name
     * @return the object implementing the named interface, or null
     */
    abstract public Object getInterfaceImpl(String name);
    
    /**
     * When the subclass provides server info, both region and server must be non-null and
     * non-empty. Without that capability, the check passes.
     */
    protected boolean isServerInfoValid() {
    	IPublishServerInfo serverpub = (IPublishServerInfo) this.getInterfaceImpl("IPublishServerInfo");
        if (serverpub != null) {
       	 	String region = serverpub.getRegion();
			if (region == null || region.length() == 0) {
				return false;
			}
			
			String server = serverpub.getServer();
			if (server == null || server.length() == 0) {
				return false;
			}
   	 	}
        
        return true;
    }
    
    /* 子类需要实现此函数 ***/
    protected abstract String getTag();

    abstract protected String getSubmitUrl();

    public String getExtraTag() {
    	return "";
    }
    
    /**
     * Returns false only when validation fails. Otherwise it returns true as soon as the request
     * is queued, and the real outcome arrives later through the listener.
     */
    public boolean submit() {
    	if (!isServerInfoValid()) {
    		return false;
    	}
    	return sendRequest();
    }
    
    private boolean sendRequest() {
        // 返回json编码的数据
        String data = buildPostData();
    	
    	// The whole form travels as one JSON string under jsondata, together with the response
    	// format version.
    	ParamList params = new ParamList();
    	params.addParam("jsondata", data);
    	params.addParam("jsonver", ResponseUtil.JSON_VERSION +"");
    	
        ApiClient.StringCallback resultcallback = new ApiClient.StringCallback() {
            @Override
            public void onResult(int err_code, String err_msg) {
                // CODE_SUCCESS produces no callback here. The listener hears nothing for that code.
                if (err_code != ApiClient.ResultCallback.CODE_SUCCESS) {
                	// A failed call passes an empty body, which makes the JSONObject constructor
                	// in handleResponse throw a JSONException. The listener then gets result false
                	// with an empty message.
                	handleResponse(false, "");
                }
            }

            @Override
            public void onSuccess(String response) {
            	handleResponse(true, response);
            }
        };

        String url = this.getSubmitUrl();
        
        GameApp.getApiClient(GameApp.getInstance()).post3(url, params, true, resultcallback);    
        return true;
    }
    
    /**
     * A transport success can still become a failure here: through the server's own success flag,
     * a missing dbno or unparseable JSON. Only a failure that came from a parsed response reads
     * the msg text.
     */
    protected void handleResponse(boolean result, String response) {
    	boolean isEdit = false;
    	
    	if (!this.dbNo.equals("")) {
    		isEdit = true;
    	}
    	
    	String err_msg = "";
    	try {
			JSONObject obj = new JSONObject(response);

            if (result) {
            	result = ResponseUtil.isSuccess(obj, response);
            }
            
			if (!result) {
				err_msg = JsonUtil.getString(obj, "msg", "");
			}
			 
	         // dbno
	        this.dbNo = JsonUtil.getString(obj, "dbno",  this.dbNo);  
	        // A success with no dbno in the response and none from before counts as a failure;
	        // without a listing id there is nothing to attach images to.
	        if (this.dbNo.equals("")) {
	        	result = false;
	        }
	        
	        // Both deposit fields are refreshed on every parsed response, so callers can read them
	        // after onResponse.
	        this.enoughDeposit = (JsonUtil.getInt(obj, "is_enough_commodity_deposit", 1) == 1) ? true : false;
	        this.needDeposit = JsonUtil.getString(obj, "need_deposit");
		} catch (JSONException e) {
			// Any parse error turns the result into failure and keeps the message empty.
			result = false;
		}
    	
	    notifyResult(result, err_msg);
    }
    
    /**
     * onResponse always comes first. A failure is followed directly by onComplete, while a success
     * moves on to the image upload, which sends onComplete itself. Each listener call is skipped
     * when the listener is null or inactive.
     */
    void notifyResult(boolean result, String errMsg) {
        if (this.listener != null && this.listener.isActive()) {
        	this.listener.onResponse(this, result, errMsg);
        }
        
        if (!result) {
        	if (this.listener != null && this.listener.isActive()) {
        		this.listener.onComplete(this);
        	}
        } else {
        	this.uploadItems();
        }
    }
    
    void uploadItems() {
    	if (!hasImages()) {
    		// With no ready images the flow ends here by calling onComplete.
    		if (this.listener != null && this.listener.isActive()) {
        		this.listener.onComplete(this);
        	}
    		return ;
    	}
    	
    	// The upload uses the dbNo just returned by the server, and it forwards progress and
    	// cancellation to the callback set through setCallback.
    	this.images.uploadWithParams(this.saleInfo.gameName, this.saleInfo.categoryName, this.dbNo, new ImageUploadQueue.UploadListener() {
			@Override
			public boolean isActive() {
				return PublishForm.this.callback.isActive();
			}
			
			@Override
			public void onCancelled() {
				PublishForm.this.callback.onFinished();
			}

			@Override
			public boolean onItemResult(int index, String filePath,
					int count, boolean success, String response) {
				return PublishForm.this.callback.onItemResult(index, filePath, count, success, response);
			}

			@Override
			public void onFinished() {
				// The upload end is also reported to the listener through onComplete, the same call
				// used for the no-image end.
				PublishForm.this.callback.onFinished();
				if (PublishForm.this.listener != null && PublishForm.this.listener.isActive()) {
					PublishForm.this.listener.onComplete(PublishForm.this);
				}
			}
		});
    }
    
    /**
     * True only when an image holder exists and reports changes, so a form with no added images or
     * no modified images skips the upload.
     */
    boolean hasImages() {
    	if (this.images == null) return false;
    	
    	return this.images.hasChanges();
    }
    
   
    /**
     * getInterfaceImpl is queried with these constant strings, so a subclass must compare against
     * the same values to expose the capability.
     */
    public interface ISaleTimeInfo {
        public static final String SALE_TIME_INFO = "ISaleTimeInfo";
    	public String getStartTime();
    	public String getEndTime();
    }
    
    public interface IPublishServerInfo {
        public static final String PUBLISH_SERVER_INFO = "IPublishServerInfo";
    	public String getRegion();
    	public String getServer();
    }
}
