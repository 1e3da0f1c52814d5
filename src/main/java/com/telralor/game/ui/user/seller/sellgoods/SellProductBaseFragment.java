/*
 * Drives a sell-product form that either publishes a new listing or updates an existing one. An
 * existing listing is given as sellAccount, and null means a new one. When editing,
 * startLoadingSteps fires up to five parallel requests keyed by the listing's remark. The
 * pendingRequests counter ticks down as each one answers, and onClearForm runs after the last. The
 * form offers three extra-service rows (discount, extra deposit, and the upspeed/upwins fees).
 * Each row opens a settings page bound to the same settings object, and onRefresh redraws the row
 * hints when the user comes back. Submitting runs prepareData, checkState and validatePrice, then
 * a delete request; the publish outcome arrives through onResponse followed by onComplete.
 * sellItem must be set through onItemSelected before any fill, init or load method runs, because
 * almost all of them read it.
 */
package com.telralor.game.ui.user.seller.sellgoods;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.ImageLoader2;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.chongnengbase.ui.EditDelCtrl;
import com.telralor.game.cn.R;
import com.telralor.game.master.CallbackListener;
import com.telralor.game.master.ImageUploadQueue;
import com.telralor.game.master.NetRequest;
import com.telralor.game.master.account2.AppSession;
import com.telralor.game.master.account2.UserInfo;
import com.telralor.game.master.catalog.GameConfig;
import com.telralor.game.master.catalog.NoticeManager;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.master.catalog2.InputHelpRepository;
import com.telralor.game.master.mallitems.BidListener;
import com.telralor.game.master.mallitems.DepositList;
import com.telralor.game.master.mallitems.DiscountList2;
import com.telralor.game.master.mallitems.ExtraFeeMap;
import com.telralor.game.master.mallitems.PriceCalculator;
import com.telralor.game.master.mallitems.ProductInfo;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.master.publish.AccountInfo;
import com.telralor.game.master.publish.LimitCache;
import com.telralor.game.master.publish.PicList;
import com.telralor.game.master.publish.PublishForm;
import com.telralor.game.master.publish.PublishListener;
import com.telralor.game.master.publish.WpAttributeLoader;
import com.telralor.game.master.serverlist.ServerListCache;
import com.telralor.game.master.serverlist.ServerListCallback;
import com.telralor.game.master.serverlist.ServerListInfo;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.common.VerticalScrollTextView;
import com.telralor.game.ui.main.ItemViewUtils;
import com.telralor.game.ui.main.SuperAutoComplete;
import com.telralor.game.util.FragmentNavigator;
import com.telralor.game.util.MoneyUtil;
import com.telralor.game.util.params.ParamList;

import java.util.ArrayList;

/**
 * Subclasses supply the form-specific steps: gathering input, the picture/attribute parameters,
 * filling the form once data is loaded, and the state checks. This base handles loading, price
 * rules, extra services, pickers and result handling, and it is also the listener for image-upload
 * and publish callbacks.
 */
public abstract class SellProductBaseFragment extends FragmentRoot implements ImageUploadQueue.UploadListener, PublishListener {

    protected View rootView;

    /**
     * Category and configuration of the item being sold, set by onItemSelected; it is read without
     * null checks throughout, so it must be set before the form is built or loaded.
     */
    protected SaleItem sellItem;

    /**
     * The listing being edited, or null when publishing a new one; its remark is sent as the dbno
     * parameter of every request here, and the null/non-null split picks the failure and success
     * messages.
     */
    protected ProductInfo sellAccount;

    private static final int REQUEST_CODE = 0x1001;

    /**
     * Filled by loadProductPictures (even on failure, with whatever the callback passes);
     * pickPictures refuses to open while editing if this is still null.
     */
    protected PicList productPictures;

    /**
     * Price cap in whole currency units from initPriceLimit, with -1 meaning no cap; validatePrice
     * multiplies it by 100 before comparing, e.g. 500 caps the parsed price at 50000.
     */
    protected int priceLimit = -1;

    /**
     * Price entry gathered by the subclass; validatePrice parses its hint field as the price, and
     * when this is null all price range checks are skipped.
     */
    protected ProductDraft priceInfo;

    /**
     * Seller account details parsed from the get_product_seller_account response; stays null when
     * that request fails or is not made.
     */
    protected AccountInfo sellerAccount;

    /**
     * Supplied by init; when an update succeeds and it is still active, it is told the sub-page
     * finished.
     */
    private BidListener sellConfig;

    /**
     * Written by onResponse and read by onComplete, so onResponse must run first for a given
     * publish; it starts false.
     */
    private boolean lastRequestOk = false;

    /**
     * Set on the first failed image upload or delete and never reset here, so every later success
     * message for this fragment mentions the image problem.
     */
    private boolean imageUploadFailed = false;

    /**
     * Region/server list fetched from ServerListCache on the first initRegionServer call and
     * reused after that, so later calls only replace its listener.
     */
    private ServerListInfo zoneList = null;

    /**
     * Key/value/hint triple for a form entry; only hint is read in this class, as the price text.
     */
    public class ProductDraft {
        String key;
        String value;
        String hint;
    }

    protected void loadGameLogo() {
        // The layout may omit the logo view; when it is present, the game is assumed to be known
        // to findGame, since its result is dereferenced directly.
        ImageView gameLogo = (ImageView) this.rootView.findViewById(R.id.game_logo);

        if (gameLogo != null) {
            GameConfig gameAccess = GameApp.getLiveRoomManager(null).findGame(sellItem.gameName);
            ImageLoader2.display(gameAccess.logoUrl, gameLogo, true);
        }
    }

    protected void showBroadcast(int type) {

        // Shows the scrolling notice bar only when the group for this type exists and has at least
        // one title; otherwise the bar keeps its layout visibility.
        NoticeManager manager = NoticeManager.getInstance();

        NoticeManager.NoticeGroup group = manager.getNoticeGroup(type);
        if (group != null) {
            ArrayList<String> notices = group.getTitles();
            if (notices.size() > 0) {
                rootView.findViewById(R.id.broadcast_ll).setVisibility(View.VISIBLE);
                VerticalScrollTextView verticalScrollTextView = (VerticalScrollTextView) rootView.findViewById(R.id.broadcast_tv);
                verticalScrollTextView.setList(notices);
                verticalScrollTextView.startScroll();
            }
        }
    }

    /**
     * The base builds no view; the rootView field used by every other method has to be assigned
     * elsewhere.
     */
    @Override
    protected View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onRefresh(int position) {

        // Only position 0 redraws the form; this is where the user lands on return from a settings
        // sub-page.
        if (position == 0) {
            // Requesting focus on this optional placeholder moves focus off whichever input field
            // held it.
            View noFocus = rootView.findViewById(R.id.no_focus);
            if (noFocus != null) {
                noFocus.requestFocus();
            }

            // 订单优惠
            if (this.discountSetting != null && this.discountSetting.loaded) {
                // The loaded flag serves as a one-shot redraw marker: create*Setting sets it to
                // true, and clearing it here means the next refresh does not redraw again unless
                // something sets it once more.
                this.discountSetting.loaded = false;
                refreshDiscountHint();
            }

            // 额外保证金
            if (this.depositSetting != null && this.depositSetting.loaded) {
                this.depositSetting.loaded = false;
                refreshDepositHint();
            }

            // 收费服务
            if (this.upgradeSetting != null && this.upgradeSetting.loaded) {
                this.upgradeSetting.loaded = false;
                // Re-running initUpspeedCtrl also refreshes the upspeed hint; upwins shares the
                // same ExtraFeeMap, so its hint is redrawn alongside it.
                initUpspeedCtrl();
                refreshUpwinsHint();
            }
        }
    }

    /**
     * First step of submit; expected to copy form input into fields such as priceInfo before the
     * checks read them.
     */
    protected abstract void prepareData();

    /**
     * A non-null result makes startLoadingSteps queue the attribute load; it is called again
     * inside loadBindings, so it should return equivalent parameters on each call.
     */
    protected abstract ParamList buildPictureParams();

    /**
     * Runs once all loading steps have answered, whether or not each one succeeded, so it must
     * cope with null settings, pictures or seller account.
     */
    protected abstract void onClearForm();

    /**
     * Subclass form check that must pass before price validation and the save path in submit.
     */
    protected abstract boolean checkState();

    /**
     * finishLoading hides the spinner only when this returns false, so a true result leaves the
     * spinner for the publish callbacks to hide.
     */
    protected abstract boolean isValid();

    public void onItemSelected(SaleItem item) {
        this.sellItem = item;
    }

    /**
     * A non-null info switches the fragment into edit mode for loading, messages and the
     * post-success path.
     */
    public void init(ProductInfo info, BidListener bidListener) {
        this.sellAccount = info;
        this.sellConfig = bidListener;
    }

    public void submit() {
        // Checks run left to right with short-circuit, so validatePrice, and its toasts, is
        // skipped when checkState fails.
        prepareData();

        if (checkState() && validatePrice()) {
            this.showLoading(true, false);
            // The spinner shown here is hidden later by finishLoading or onComplete.
            deleteSellerAccount();
        }
    }

    /**
     * Returns false after showing exactly one toast for the first rule broken, and true when no
     * rule applies; the order is account check, hard cap, VIP cap, then the category max and min.
     */
    private boolean validatePrice() {
        boolean bRet = true;

        UserInfo userInfo = GameApp.getAccountManager(null).getUserInfo();
        // Checked before any price rule, so an inactive or missing user is rejected even when no
        // price was entered.
        if (userInfo == null || !userInfo.isActive()) {
            ToastUtil.show(getActivity(), "您当前账号为临时帐号，不能发布商品!");
            return false;
        }

        if (priceInfo != null) {
            int price = MoneyUtil.parseCents(priceInfo.hint);
            // Hard cap regardless of category, in the same units as the parsed price, so it also
            // bounds the priceLimit * 100 comparison below.
            if (price > 99999999) {
                ToastUtil.show(getActivity(), "价格超出限制范围!");
                return false;
            }

            // Example: priceLimit 300 gives a cap of 30000; a parsed price of 30001 is rejected
            // and 30000 passes.
            if (priceLimit != -1 && price > priceLimit * 100) {
                ToastUtil.show(getActivity(), "价格超出限制范围!");
                return false;
            }

            // Per game and category bounds; a missing entry skips both checks.
            LimitCache.LimitEntry limitEntry = LimitCache.getInstance().find(sellItem.gameName, sellItem.categoryName);
            if (limitEntry != null) {
                // A max or min that parses to zero or less counts as no bound on that side.
                int maxPrice = MoneyUtil.parseCents(limitEntry.maxPrice);
                if (maxPrice > 0 && price > maxPrice) {
                    ToastUtil.show(getActivity(), "售价不能高于" +
                            MoneyUtil.formatMoneyText(limitEntry.maxPrice, false));
                    return false;
                }

                int minPrice = MoneyUtil.parseCents(limitEntry.minPrice);
                if (minPrice > 0 && price < minPrice) {
                    ToastUtil.show(getActivity(), "售价不能低于" +
                            MoneyUtil.formatMoneyText(limitEntry.minPrice, false));
                    return false;
                }

            }
        }

        return bRet;
    }

    /**
     * Hides the spinner only when the subclass reports isValid() as false.
     */
    private void finishLoading() {
        if (!isValid()) {
            this.showLoading(false, false);
        }
    }

    /**
     * On failure an empty message is replaced by a default that depends on new or edit mode;
     * message must be non-null here, since equals is called on it directly.
     */
    @Override
    public void onResponse(Object param, boolean ok, String message) {
        if (!ok) {
            if (message.equals("")) {
                if (sellAccount == null) {
                    message = "发布失败了:(";

                } else {
                    message = "更新失败了:(";
                }
            }

            ToastUtil.show(getActivity(), message);
        }
        // Saved for onComplete, which arrives afterwards with the result object.
        lastRequestOk = ok;
    }

    /**
     * The spinner is hidden even on failure; navigation and notifications happen only when the
     * preceding onResponse reported success.
     */
    @Override
    public void onComplete(Object param) {
        this.showLoading(false, false);

        if (lastRequestOk) {
            // Broadcasts a session change so other screens can pick up the new or updated listing.
            AppSession.notifyChange(AppSession.CHANGE_5);

            if (sellAccount == null) {
                // The success page opens only when the host activity is the create screen; any
                // other host gets no navigation after a successful publish.
                if (getActivity() instanceof CreateSellerProductActivity) {
                    PublishSuccessFragment fragPublishSuccess = new PublishSuccessFragment();

                    fragPublishSuccess.setProduct(sellItem);

                    String sMessage = "恭喜发布成功";
                    if (imageUploadFailed) {
                        sMessage += " ,但图片上传有点小问题!";
                    }

                    // For new listings the result object must be a PublishForm, or this cast
                    // throws.
                    PublishForm publishForm = (PublishForm)param;
                    // Example: if the deposit is short, the message gains a second line giving the
                    // required deposit amount and saying the listing cannot be found in search
                    // until topped up.
                    if (publishForm.isEnoughDeposit() == false) {
                        sMessage += "\n您的商品保证金已不足" +
                                MoneyUtil.formatMoneyText(publishForm.getNeedDeposit(), false) +
                                "元，商品无法被搜索到，请尽快充值 !";
                    }
                    fragPublishSuccess.setResultText(sMessage);
                    // The success page hides its deposit prompt only when the deposit was enough.
                    fragPublishSuccess.setHideDeposit(publishForm.isEnoughDeposit());
                    FragmentNavigator.navigate(this, fragPublishSuccess, 0, false);
                }
            } else {
                // Edit mode: the bid listener is told first, then a toast, then a back press
                // leaves the edit screen.
                if (sellConfig != null && sellConfig.isActive()) {
                    this.sellConfig.onSubPageFinished(SellProductBaseFragment.class);
                }

                String message = imageUploadFailed ? "更新成功，但图片有点问题:(" : "更新成功";
                ToastUtil.show(this.getActivity(), message);

                Activity act = getActivity();
                act.onBackPressed();
            }
        }
    }

    /**
     * Returns false in new-publish mode, where nothing needs loading; otherwise it counts the
     * requests first and then sends them, so each onStepDone decrement matches one request.
     */
    protected boolean startLoadingSteps() {
        if (sellAccount == null) {
            return false;
        }

        // Pictures load when the category shows pictures, the seller account when tradeType is 1,
        // the extra DD fee list for DD sale types, and attributes when the subclass gives picture
        // parameters.
        boolean bNeedLoadPictures = sellItem.isShowPicture();
        boolean bNeedDDSetting = sellAccount.tradeType == 1;
        boolean bNeedExtra = sellItem.saleType == SaleItem.SaleType.SaleType_DD;
        boolean bNeedLoadBindings = buildPictureParams() != null;

        // The product parameter request is always counted, so an edit with every option on gives 5
        // and one with none gives 1.
        pendingRequests++;      // 获取商品参数
        if (bNeedExtra) {
            pendingRequests++;      // 额外服务
        }
        if (bNeedDDSetting) {
            pendingRequests++;      // 代练设置
        }
        if (bNeedLoadPictures) {
            pendingRequests++;      // 图片信息
        }
        if (bNeedLoadBindings) {
            pendingRequests++;      // 绑定属性
        }

        if (pendingRequests == 0) {
            onClearForm();
            return true;
        }

        // Shown before any request starts so a fast callback cannot hide it before it appears.
        this.showLoading(true, false);

        loadProductParams();

        if (bNeedExtra) {
            loadExtraDdList();
        }

        if (bNeedDDSetting) {
            loadSellerAccount();
        }

        if (bNeedLoadPictures) {
            loadProductPictures();
        }

        if (bNeedLoadBindings) {
            loadBindings();
        }

        return true;
    }

    /**
     * Outstanding loader requests; each callback decrements it exactly once whatever its result.
     */
    private int pendingRequests = 0;        // 等待异步请求的个数

    /**
     * When the last outstanding request answers, the spinner is hidden and the subclass fills the
     * form; with 3 requests, the third callback triggers this.
     */
    private void onStepDone() {
        --pendingRequests;

        if (pendingRequests == 0) {
            this.showLoading(false, false);
            onClearForm();
        }
    }

    // 获取商品参数
    private boolean loadProductParams() {
        // A single get_product_param response feeds both the discount and deposit parsers, and
        // their hint rows are redrawn right away.
        String url = String.format("%s/mall/index.php/product/get_product_param", ApiClient.httpsBaseUrl);
        NetRequest req = new NetRequest(url, true, 1);
        req.addParam("dbno", sellAccount.remark);
        req.execute(new CallbackListener() {
            @Override
            public boolean isActive() {
                return SellProductBaseFragment.this.isActive();
            }

            @Override
            public void onCallback(Object param, String content, boolean ok) {
                if (ok) {
                    discountSetting = DiscountList2.parse(content);
                    depositSetting = DepositList.parse(content);

                    refreshDiscountHint();
                    refreshDepositHint();
                }

                // Counted down even on failure, so a failed request still lets the form fill, just
                // with the settings left null.
                onStepDone();
            }
        });
        return true;
    }

    // 额外特殊服务
    private boolean loadExtraDdList() {
        // Loads the shared fee map used by both the upspeed and upwins rows.
        String url = String.format("%s/mall/index.php/product/extra_dd_list", ApiClient.httpsBaseUrl);
        NetRequest req = new NetRequest(url, true, 1);
        req.addParam("dbno", sellAccount.remark);
        req.execute(new CallbackListener() {
            @Override
            public boolean isActive() {
                return SellProductBaseFragment.this.isActive();
            }

            @Override
            public void onCallback(Object param, String content, boolean ok) {
                if (ok) {
                    upgradeSetting = ExtraFeeMap.parse(content);
                    refreshTitleBarUpspeed();
                    refreshUpwinsHint();
                }

                // Counted down whatever the result, like the other loaders.
                onStepDone();
            }
        });
        return true;
    }

    // 图片信息
    private boolean loadProductPictures() {
        // canContinue passes the fragment's own isActive state to the picture loader.
        PicList.loadPics(this.sellAccount.remark, new ImageUploadQueue.UploadCallback() {
            @Override
            public boolean canContinue() {
                return SellProductBaseFragment.this.isActive();
            }

            @Override
            public void onResult(PicList param, boolean ok, String message) {
                // Assigned whatever the result, so on failure this may hold an empty or null list.
                productPictures = param;

                onStepDone();
            }
        });
        return true;
    }

    // 代练设置
    protected boolean loadSellerAccount() {
        final String url = String.format("%s/mall/index.php/product/get_product_seller_account", ApiClient.httpsBaseUrl);

        NetRequest req = new NetRequest(url, true, 1);
        // Unlike the other loaders, this one sets the listener and parameter before calling send
        // rather than execute.
        req.setListener(new CallbackListener() {
            @Override
            public boolean isActive() {
                return SellProductBaseFragment.this.isActive();
            }

            @Override
            public void onCallback(Object param, String content, boolean bRet) {
                if (bRet) {
                    sellerAccount = AccountInfo.parseAccount(content, true);

                }
                // Runs whether or not the parse happened, so sellerAccount stays null on failure.
                onStepDone();
            }
        });
        req.addParam("dbno", sellAccount.remark);
        req.send();
        return true;
    }

    // 属性信息
    protected void loadBindings() {
        // Passes the same parameters that made startLoadingSteps count this step.
        WpAttributeLoader.load(sellAccount.remark, buildPictureParams(), new WpAttributeLoader.AttributeCallback() {

            @Override
            public boolean isActive() {
                return SellProductBaseFragment.this.isActive();
            }

            @Override
            public void onLoaded(boolean ok) {
                onStepDone();
            }
        });
    }

    // 保存前首先删除旧商品
    protected boolean deleteSellerAccount() {
        // In new-publish mode there is no old listing to delete, so only the spinner rule applies.
        if (sellAccount == null) {
            // 没有旧商品
            finishLoading();
            return false;
        }

        // Deletes the listing identified by the remark; the callback ignores the server result and
        // only applies finishLoading.
        NetRequest req = new NetRequest();
        req.setUrl(String.format("%s/mall/index.php/product/delete_product_seller_account", ApiClient.httpsBaseUrl));
        req.addParam("dbno", sellAccount.remark);

        req.setRequestType(1);
        req.setListener(new CallbackListener() {

            @Override
            public boolean isActive() {
                return SellProductBaseFragment.this.isActive();
            }

            @Override
            public void onCallback(Object param, String content, boolean bRet) {

                finishLoading();
            }
        });
        req.send();
        return true;
    }

    /**
     * View type 1 keeps whatever title the layout already holds.
     */
    protected void fillTitle() {
        if (sellItem.getViewType() == 1) {
            return;
        }

        String fillTitle = sellItem.title;

        // The default title parameter wins when non-empty; otherwise the item title is used, and
        // with is_post_title set to 1 and no default it is the item title again.
        String defaultTitle = sellItem.getDefaultParam("title", "");
        // 没有默认标题且 is_post_title 为 1 时使用商品标题
        if (defaultTitle.equals("") && sellItem.getParam("is_post_title", "0").equals("1")) {
            defaultTitle = sellItem.title;
        }
        if (!defaultTitle.equals("")) {
            fillTitle = defaultTitle;
        }

        // 标题
        EditDelCtrl titleCtrl = (EditDelCtrl) rootView.findViewById(R.id.product_title);

        // Package (taocan) items skip this fill, but a locked title still receives the computed
        // title below.
        if (!sellItem.isDdTaocan()) {
            titleCtrl.setText(fillTitle);
        }

        // If the category locks the title or the control is already disabled, the help text is
        // hidden and the computed title is forced in without editing.
        if (!sellItem.isTitleUnlocked() || !titleCtrl.isEnabled()) {
            // 标题不能编辑
            View titleIntputHelpTxt = rootView.findViewById(R.id.title_input_help);
            if (titleIntputHelpTxt != null) {
                titleIntputHelpTxt.setVisibility(View.GONE);
            }
            titleCtrl.setText(fillTitle);
            titleCtrl.setEnabled(false);
        }

    }

    protected void fillQty() {
        TextView qtyTxt = (TextView) rootView.findViewById(R.id.unit_qty);
        if (qtyTxt == null) {
            return;
        }

        // An empty default leaves the layout's quantity untouched.
        String qtyItem = sellItem.getDefaultParam("qty", "");
        if (qtyItem.length() > 0) {
            qtyTxt.setText(qtyItem);
        }

        // Locking applies only when a default exists; a locked quantity of exactly "1" hides the
        // whole row, while other locked values stay visible but disabled.
        if (!sellItem.isQtyUnlocked() && qtyItem.length() > 0) {
            // 不能编辑
            qtyTxt.setEnabled(false);
            if (qtyItem.equals("1")) {
                rootView.findViewById(R.id.unit_qty_container).setVisibility(View.GONE);
            }
        }

    }

    /************************ 订单优惠 ****************************/
    DiscountList2 discountSetting = null;

    /**
     * Exposed so subclasses and sub-pages can read the discounts gathered here, null until loaded
     * or created.
     */
    public DiscountList2 getDiscountSetting() {
        return this.discountSetting;
    }

    // 订单优惠
    protected void initDiscountCtrl() {
        // Layouts without a discount row skip the whole feature.
        LinearLayout discountCtrl = (LinearLayout) rootView.findViewById(R.id.sell_discount_ctrl);
        if (discountCtrl == null) {
            return;
        }

        TextView serviceName = (TextView) discountCtrl.findViewById(R.id.sell_extra_service_name);
        serviceName.setText("订单优惠");
        ItemViewUtils.setLeftDrawable(serviceName, R.drawable.extra_discount);

        // Creating before opening makes sure the settings page always gets a non-null object to
        // edit in place.
        discountCtrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createDiscountSetting();
                openDiscountSetting();
            }
        });

        refreshDiscountHint();
    }

    /**
     * Shows "N settings" in blue when the list has items, otherwise "not set" in hint color; a
     * null list leaves the row as it is.
     */
    private void refreshDiscountHint() {
        if (discountSetting == null) {
            return;
        }

        LinearLayout discountCtrl = (LinearLayout) rootView.findViewById(R.id.sell_discount_ctrl);
        if (discountCtrl == null) {
            return;
        }

        TextView serviceHint = (TextView) discountCtrl.findViewById(R.id.sell_extra_service_hint);
        int count = discountSetting.getItemCount();
        if (count > 0) {
            serviceHint.setText("" + count + "项设置");
            serviceHint.setTextColor(getResources().getColor(R.color.lightblue));
        } else {
            serviceHint.setText("未设置");
            serviceHint.setTextColor(getResources().getColor(R.color.hint_text_color));
        }
    }

    /**
     * Keeps any object loaded from the server so edits go to the same instance.
     */
    void createDiscountSetting() {
        if (discountSetting != null) {
            return;
        }

        discountSetting = new DiscountList2();
        // Marked loaded so the next onRefresh at position 0 redraws this hint.
        discountSetting.loaded = true;      // 假定内容被加载
    }

    void openDiscountSetting() {
        DiscountSettingFrag fragDiscountSetting = new DiscountSettingFrag();
        fragDiscountSetting.setGoodsInfo(sellItem);
        // New listings pass an empty remark because there is no server-side product yet.
        fragDiscountSetting.bind(discountSetting, sellAccount == null ? "" : sellAccount.remark);
        FragmentNavigator.navigate(this, fragDiscountSetting, 0, false);
    }

    /************************ 额外保证金 ****************************/
    DepositList depositSetting = null;

    /**
     * Exposed for subclasses and sub-pages; null until loaded or created.
     */
    public DepositList getDepositSetting() {
        return depositSetting;
    }

    protected void initDepositCtrl() {
        LinearLayout extraServiceCtrl = (LinearLayout) rootView.findViewById(R.id.sell_extra_deposit_ctrl);
        if (extraServiceCtrl == null) {
            return;
        }

        TextView serviceName = (TextView) extraServiceCtrl.findViewById(R.id.sell_extra_service_name);
        serviceName.setText("额外账号保障");
        ItemViewUtils.setLeftDrawable(serviceName, R.drawable.extra_deposit);

        extraServiceCtrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createDepositSetting();
                openDepositSetting();
            }
        });

        refreshDepositHint();
    }

    /**
     * Same hint rules as the discount row, counted from the deposit entries.
     */
    private void refreshDepositHint() {
        if (depositSetting == null) {
            return;
        }

        // Like refreshDiscountHint, a layout without the deposit control leaves nothing to refresh.
        LinearLayout extraServiceCtrl = (LinearLayout) rootView.findViewById(R.id.sell_extra_deposit_ctrl);
        if (extraServiceCtrl == null) {
            return;
        }
        TextView serviceHint = (TextView) extraServiceCtrl.findViewById(R.id.sell_extra_service_hint);
        int count = depositSetting.getDepositCount();
        if (count > 0) {
            serviceHint.setText("" + count + "项设置");
            serviceHint.setTextColor(getResources().getColor(R.color.lightblue));
        } else {
            serviceHint.setText("未设置");
            serviceHint.setTextColor(getResources().getColor(R.color.hint_text_color));
        }
    }

    /**
     * Same create-once rule as the discount setting.
     */
    void createDepositSetting() {
        if (this.depositSetting != null) {
            return;
        }

        this.depositSetting = new DepositList();
        depositSetting.loaded = true;      // 假定内容被加载
    }

    // 显示额外保证金设置界面
    void openDepositSetting() {
        // The settings page edits depositSetting in place and gets the item config and the product
        // remark (empty when new).
        ExtraDepositSettingFrag fragDiscountSetting = new ExtraDepositSettingFrag();
        fragDiscountSetting.setSellerConfig(this.sellItem);
        fragDiscountSetting.setup(depositSetting, sellAccount == null ? "" : sellAccount.remark);
        FragmentNavigator.navigate(this, fragDiscountSetting, 0, false);
    }

    /************************ 收费服务: 提高速度 ****************************/
    ExtraFeeMap upgradeSetting;

    /**
     * One fee map holds both upspeed and upwins entries, each counted by its type string.
     */
    public ExtraFeeMap getUpgradeSetting() {
        return this.upgradeSetting;
    }

    protected void initUpspeedCtrl() {
        // 提高速度
        LinearLayout extraServiceCtrl = (LinearLayout) rootView.findViewById(R.id.sell_extra_dd_upspeed_ctrl);
        if (extraServiceCtrl == null) {
            return;
        }

        // Categories without the is_extra_upspeed flag, or with it set to 0, hide this row
        // entirely.
        if (sellItem.getParam("is_extra_upspeed", "0").equals("0")) {
            extraServiceCtrl.setVisibility(View.GONE);
            return;
        }

        TextView serviceName = (TextView) extraServiceCtrl.findViewById(R.id.sell_extra_service_name);
        serviceName.setText("附加高端服务: 极速代练");
        ItemViewUtils.setLeftDrawable(serviceName, R.drawable.upspeed);

        // Click handling matches the other rows: create once, then open the editor.
        extraServiceCtrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createUpgradeSetting();
                openUpspeedSetting();
            }
        });

        refreshTitleBarUpspeed();
    }

    /**
     * There is no null check on the row, so this expects a layout containing the upspeed row
     * whenever upgradeSetting is set; it is also called after the fee list loads.
     */
    private void refreshTitleBarUpspeed() {
        if (upgradeSetting == null) {
            return;
        }

        LinearLayout extraServiceCtrl = (LinearLayout) rootView.findViewById(R.id.sell_extra_dd_upspeed_ctrl);
        TextView serviceHint = (TextView) extraServiceCtrl.findViewById(R.id.sell_extra_service_hint);

        // Counts only the "upspeed" entries in the shared map.
        int count = upgradeSetting.countByType("upspeed");
        if (count > 0) {
            serviceHint.setText("" + count + "项设置");
            serviceHint.setTextColor(getResources().getColor(R.color.lightblue));
        } else {
            serviceHint.setText("未设置");
            serviceHint.setTextColor(getResources().getColor(R.color.hint_text_color));
        }
    }

    /**
     * Shared by both fee rows, so whichever row is clicked first creates the map both will use.
     */
    void createUpgradeSetting() {
        if (this.upgradeSetting != null) {
            return;
        }

        this.upgradeSetting = new ExtraFeeMap();
        this.upgradeSetting.loaded = true;      // 假定内容被加载
    }

    void openUpspeedSetting() {
        ExtraDDServiceSettingFrag frag = new ExtraDDServiceSettingFrag();
        frag.setSellerConfig(this.sellItem);
        // The type string tells the shared editor which entries of the map it owns.
        frag.setup(upgradeSetting, "upspeed", sellAccount == null ? "" : sellAccount.remark);
        FragmentNavigator.navigate(this, frag, 0, false);
    }

        /************************ 收费服务: 提高胜率 ****************************/

    protected void initUpwinsCtrl() {
        // 提高胜率
        LinearLayout extraServiceCtrl = (LinearLayout) rootView.findViewById(R.id.sell_extra_dd_upwins_ctrl);
        // Absent row means no upwins feature for this layout.
        if (extraServiceCtrl == null) {
            return;
        }

        // Hidden unless the category sets is_extra_upwins to something other than 0.
        if (sellItem.getParam("is_extra_upwins", "0").equals("0")) {
            extraServiceCtrl.setVisibility(View.GONE);
            return;
        }

        TextView serviceName = (TextView) extraServiceCtrl.findViewById(R.id.sell_extra_service_name);
        serviceName.setText("附加高端服务: 提高胜率");
        ItemViewUtils.setLeftDrawable(serviceName, R.drawable.upwins);
        extraServiceCtrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Creates the shared fee map if the upspeed row has not done so already.
                createUpgradeSetting();
                openUpwinsSetting();
            }
        });
        refreshUpwinsHint();
    }

    /**
     * Like the upspeed hint, this reads the upwins row without a null check, so it expects that
     * row in the layout whenever the fee map exists.
     */
    private void refreshUpwinsHint() {
        if (upgradeSetting == null) {
            return;
        }
        LinearLayout extraServiceCtrl = (LinearLayout) rootView.findViewById(R.id.sell_extra_dd_upwins_ctrl);
        TextView serviceHint = (TextView) extraServiceCtrl.findViewById(R.id.sell_extra_service_hint);
        // Counts only the "upwins" entries in the shared map.
        int count = upgradeSetting.countByType("upwins");
        if (count > 0) {
            serviceHint.setText("" + count + "项设置");
            serviceHint.setTextColor(getResources().getColor(R.color.lightblue));
        } else {
            serviceHint.setText("未设置");
            serviceHint.setTextColor(getResources().getColor(R.color.hint_text_color));
        }
    }

    void openUpwinsSetting() {
        ExtraDDServiceSettingFrag frag = new ExtraDDServiceSettingFrag();
        frag.setSellerConfig(this.sellItem);
        // Opens the shared fee editor on the "upwins" entries.
        frag.setup(upgradeSetting, "upwins", sellAccount == null ? "" : sellAccount.remark);
        FragmentNavigator.navigate(this, frag, 0, false);
    }

    /************************ 公共修改部分 ****************************/
    private void updateOsVisibility() {
        // The OS container is used without a null check, so layouts that have the OS picker must
        // also have this container.
        View osCtrl = rootView.findViewById(R.id.game_os_ll);
        View regionCtrl = rootView.findViewById(R.id.region_container);
        View serverCtrl = rootView.findViewById(R.id.server_container);

        View zhenyingCtrl = rootView.findViewById(R.id.zhengying_container);

        // Mobile games show the OS picker and hide region, server and faction, since those pickers
        // do not apply; other games just hide the OS row.
        if (GameConfig.isMobileGame(sellItem.gameName)) {
            osCtrl.setVisibility(View.VISIBLE);

            if (regionCtrl != null) {
                regionCtrl.setVisibility(View.GONE);
            }

            if (serverCtrl != null) {
                serverCtrl.setVisibility(View.GONE);
            }

            if (zhenyingCtrl != null) {
                zhenyingCtrl.setVisibility(View.GONE);
            }
        } else {
            osCtrl.setVisibility(View.GONE);
        }
    }

    // 初始化游戏系统
    protected void initGameOs() {
        // A null picker means the layout has no OS selection, and visibility is then left alone
        // too.
        SuperAutoComplete osCtrl = (SuperAutoComplete) this.rootView.findViewById(R.id.game_os);
        if (osCtrl == null) {
            return;
        }


        updateOsVisibility();

        String[] game_os_vals = {"全部", "苹果系统", "安卓系统"};
        // Removing the key listener makes the field pick-only, limited to the three listed
        // choices.
        osCtrl.clearKeyListener();
        osCtrl.setStringItems(game_os_vals, null);

        // In edit mode with a stored OS, that OS is shown; otherwise the first option, "all", is
        // selected.
        if (sellAccount != null && sellAccount.sellerOs.length() > 0) {
            osCtrl.setText(sellAccount.sellerOs);

        } else {
            // 默认选择第一项
            osCtrl.selectItem(0);
        }
    }

    /**
     * Returns an empty string when the layout has no OS picker, rather than null.
     */
    public String getGameOs() {
        SuperAutoComplete osCtrl = (SuperAutoComplete) this.rootView.findViewById(R.id.game_os);
        if (osCtrl == null) {
            return "";
        }

        return osCtrl.getText().toString();
    }

    /**
     * Returns the faction picker only for the game "wow" when that game has factions; all other
     * cases return null, and the row is hidden when the game has none.
     */
    protected SuperAutoComplete initZhengying(boolean bAll) {
        View zhenyingCtrl = rootView.findViewById(R.id.zhengying_container);
        if (zhenyingCtrl == null) {
            return null;
        }

        GameConfig gameCore = GameApp.getLiveRoomManager(null).findGame(sellItem.gameName);
        // Assumes findGame knows the game, since its result is dereferenced here.
        if (gameCore.hasZhenYing() == false) {
            zhenyingCtrl.setVisibility(View.GONE);
            return null;
        }

        if (sellItem.gameName.equals("wow")) {
            String[] tmpA = InputHelpRepository.emptyPairA();
            String[] tmpB = InputHelpRepository.emptyPairB();

            // 阵营
            SuperAutoComplete zhenyingTxt = (SuperAutoComplete) rootView.findViewById(R.id.role_game_zhenying);
            zhenyingTxt.setStringItems(tmpA, tmpB);

            // The "all" choice pairs value "qb" with its label and becomes the initial text.
            if (bAll) {
                zhenyingTxt.setStringPair("qb", "全部");
                zhenyingTxt.setText("全部");
            }

            // With five or fewer choices, typing is turned off so only listed values can be
            // picked.
            if (tmpB.length <= 5) {
                // 限制选择数, 此时无法编辑
                zhenyingTxt.clearKeyListener();
            }

            return zhenyingTxt;

        }

        return null;
    }

    // 区，服
    protected void initRegionServer(final boolean bAll, String sDefaultRegion, String sDefaultServer) {
        // 区 服
        View regionCtrl = rootView.findViewById(R.id.region_container);
        // Both containers must exist, or the region/server feature is skipped entirely.
        View serverCtrl = rootView.findViewById(R.id.server_container);
        if (regionCtrl == null || serverCtrl == null) {
            return;
        }

        // Only categories whose need_match_server is 1 show region and server.
        if (!sellItem.getParam("need_match_server", "0").equals("1")) {
            regionCtrl.setVisibility(View.GONE);
            serverCtrl.setVisibility(View.GONE);
            return;
        }

        // 区
        final SuperAutoComplete regionTxt = (SuperAutoComplete) regionCtrl.findViewById(R.id.role_game_region);

        // 服
        final SuperAutoComplete serverTxt = (SuperAutoComplete) serverCtrl.findViewById(R.id.role_game_server);


        // Fetched once per fragment, so repeat calls reuse the same list object and only replace
        // its listener below.
        if (zoneList == null) {
            zoneList = ServerListCache.getInstance().getServerList(sellItem.gameName);
        }

        // When the list finishes loading, the region picker gets parallel arrays of hints and
        // names; an empty list passes null for both.
        zoneList.setListener(new ServerListCallback() {

            @Override
            public boolean isActive() {
                return SellProductBaseFragment.this.isActive();
            }

            @Override
            public void onResult(Object param, boolean ok) {
                if (ok) {

                    String[] hints = null;
                    String[] values = null;

                    int count = zoneList.getEntryCount();
                    if (count != 0) {
                        hints = new String[count];
                        values = new String[count];

                        for (int i = 0; i < count; ++i) {
                            ServerListInfo.ServerEntry item = zoneList.getEntry(i);

                            hints[i] = item.getHint();
                            values[i] = item.getName();
                        }
                    }
                    // If bAll is set, the "qb"/"all" pair is added after the real regions.
                    regionTxt.setStringItems(hints, values);

                    if (bAll) {
                        regionTxt.setStringPair("qb", "全部");
                    }
                }
            }
        });

        // Each region change looks up that region and, when it has servers, replaces the server
        // choices.
        regionTxt.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // findEntry returns null until the list is loaded or when the typed text matches
                // no region, and the server list then keeps its old contents.
                String zoneName = regionTxt.getText().toString();
                ServerListInfo.ServerEntry zoneEntry = zoneList.findEntry(zoneName);
                if (zoneEntry != null) {
                    int count = zoneEntry.getServerCount();
                    if (count != 0) {
                        // Hints come first and names second, the same argument order used for the
                        // job list.
                        serverTxt.setListItems(zoneEntry.getServerHints(), zoneEntry.getServerNames());
                    }

                    if (bAll) {
                        serverTxt.setStringPair("qb", "全部");
                    }
                }
            }
        });

        // Region text is set before server text so the watcher can load that region's servers
        // first, provided the zone list is already loaded.
        regionTxt.setText(sDefaultRegion);
        serverTxt.setText(sDefaultServer);
    }

    // 职业
    protected void initZhiye(boolean bAll) {
        // Job picker, shown only when the category sets showZhiYe to 1 and the game config has a
        // job list.
        View zhiyeCtrl = rootView.findViewById(R.id.zb_suitable_zhiye_container);
        if (zhiyeCtrl == null) {
            return;
        }

        if (!sellItem.getParam("showZhiYe", "").equals("1")) {
            zhiyeCtrl.setVisibility(View.GONE);
            return;
        }

        SuperAutoComplete zhiyeTxt = (SuperAutoComplete) zhiyeCtrl.findViewById(R.id.product_suitable_zhiye);
        GameConfig gameCore = GameApp.getLiveRoomManager(null).findGame(sellItem.gameName);
        if (gameCore == null) {
            return;
        }

        GameConfig.JobList zhiyeList = gameCore.getZhiYe();
        if (zhiyeList == null) {
            return;
        }

        // 职业
        ArrayList<String> labels = zhiyeList.getNames();
        // 职业
        ArrayList<String> values = zhiyeList.getHints();

        // Without hints, names act as both shown and stored values; with hints, hints are passed
        // first and names second, as in the server picker.
        if (values == null) {
            zhiyeTxt.setListItems(labels, null);
        } else {
            zhiyeTxt.setListItems(values, labels);
        }

        // Example: with hints present the "all" entry becomes the pair "qb"/"all"; without hints
        // it is the single label "all" with no pair value.
        if (bAll) {
            // 全部
            if (values == null) {
                zhiyeTxt.setStringPair("全部", null);
            } else {
                zhiyeTxt.setStringPair("qb", "全部");
            }

            zhiyeTxt.setText("全部");
        }
    }

    /**
     * 价格上限（VIP等级限制）
     */
    protected void initPriceLimit() {
        // The cap depends on the sale type; -1 means no cap, and the result also drives
        // validatePrice.
        priceLimit = PriceCalculator.getMaxPrice(sellItem.saleType);
        if (priceLimit != -1) {
            // 单价

            TextView tv = (TextView) rootView.findViewById(R.id.unit_price);
            if (tv != null) {
                // Example: a cap of 200 sets the hint to "max 200 yuan (VIP level limit)".
                String sLimit = String.format("最高%d元(VIP等级限制)", Integer.valueOf(priceLimit));
                tv.setHint(sLimit);
            }
        }
    }

    /*** 图片挑选 */
    protected void pickPictures(String[] sPic) {
        // Editing needs the server picture list loaded first; new listings can always pick.
        if (productPictures == null && sellAccount != null) {
            ToastUtil.show(getActivity(), "无法获取图片信息");
            return;
        }

        EditSelectPictureFragment selectPictureFragment = new EditSelectPictureFragment();
        selectPictureFragment.setMaxPictures(sellItem.getMaxPictureCount());

        // A null array counts as zero pictures, and then no starting URIs are passed.
        int nCount = (sPic == null ? 0 : sPic.length);
        if (nCount > 0) {
            String[] sUri = new String[nCount];
            for (int i = 0; i < nCount; ++i) {
                sUri[i] = sPic[i];
            }
            selectPictureFragment.setPictureUris(sUri);
        }

        // canNotify passes the fragment's isActive, and selections go through the overridable
        // onPicturesPicked hook.
        selectPictureFragment.setPictureListener(new EditSelectPictureFragment.PictureListener() {
            @Override
            public boolean canNotify() {
                return SellProductBaseFragment.this.isActive();
            }

            @Override
            public void onPicturesSelected(String[] uris) {
                onPicturesPicked(uris);
            }
        });
        FragmentNavigator.navigate(this, selectPictureFragment, 0, false);
    }

    /*****
     * 代理函数，图片已经选择一组完毕 */
    public void onPicturesPicked(String[] sPic) {

    }

    @Override
    public void onCancelled() {

    }

    // 图片上传单个项目结束
    @Override
    public boolean onItemResult(int uploadType, String filePath, int count, boolean ok, String message) {
        // A success returns true and leaves the failure flag alone, so one failure stays
        // remembered after later successes.
        if (ok) {
            return true;
        }

        // Since ok is false here, this always sets the flag to true.
        imageUploadFailed = !ok;

        // Upload type 1 is named an upload and any other type a delete; the toast names the file
        // path, and false is returned.
        String text = String.format("图像%s%s失败了", filePath, uploadType == 1 ? "上传" : "删除");
        ToastUtil.show(getActivity(), text);

        return false;
    }

    // 图片上传全部完毕
    @Override
    public void onFinished() {
        if (imageUploadFailed) {

        }
    }

}
