/*
 * Base fragment for publishing a ShouGou entry. Subclasses collect, validate and send the form;
 * this class drives the order of those steps and reacts to the outcome. submit runs collectInput,
 * then validateInput and validatePrice, then shows the loading indicator and calls deleteProduct.
 * In edit mode deleteProduct first posts a delete for the existing entry and then publishes;
 * otherwise it publishes directly. As a PublishListener, onResponse records success for
 * onComplete, which navigates or goes back. Image-upload failures are kept in a flag that changes
 * the success messages. saleItem must be set before the view is built, because most helpers here
 * dereference it.
 */
package com.telralor.game.ui.user.shoujin;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telralor.game.GameApp;
import com.telralor.game.ImageLoader2;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.CallbackListener;
import com.telralor.game.master.ImageUploadQueue;
import com.telralor.game.master.NetRequest;
import com.telralor.game.master.account2.AppSession;
import com.telralor.game.master.account2.UserInfo;
import com.telralor.game.master.catalog2.InputHelpRepository;
import com.telralor.game.master.catalog.GameConfig;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.master.mallitems.BidListener;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.master.publish.AccountInfo;
import com.telralor.game.master.publish.LimitCache;
import com.telralor.game.master.publish.PicList;
import com.telralor.game.master.publish.PublishListener;
import com.telralor.game.master.serverlist.ServerListCache;
import com.telralor.game.master.serverlist.ServerListCallback;
import com.telralor.game.master.serverlist.ServerListInfo;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.SuperAutoComplete;
import com.telralor.game.ui.user.seller.sellgoods.CreateSellerProductActivity;
import com.telralor.game.ui.user.seller.sellgoods.EditSelectPictureFragment;
import com.telralor.game.ui.user.seller.sellgoods.PublishSuccessFragment;
import com.telralor.game.util.FragmentNavigator;
import com.telralor.game.util.MoneyUtil;
import com.telralor.game.util.params.ParamList;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public abstract class PublishShouGouBaseFgt extends FragmentRoot implements ImageUploadQueue.UploadListener, PublishListener {
    // 发布界面基类
    private static final int REQUEST_CODE = 0x1001;
    protected AccountInfo accountInfo;
    /**
     * Price cap in whole units, or -1 for no cap; validatePrice compares it as priceLimit * 100
     * against the parsed price, so 50 allows at most 5000.
     */
    protected int priceLimit = -1;
    protected PicList imageInfo;
    protected SaleItem saleItem;
    /**
     * Non-null means edit mode. This changes what deleteProduct does, the default failure text in
     * onResponse, the branch taken in onComplete, and the precondition in pickImages.
     */
    protected ShouGouItem editingProduct;
    /**
     * Stored by setEditingProduct; notified through onSubPageFinished only after a successful
     * update in edit mode.
     */
    private BidListener fragmentStack;
    protected View rootView;
    /**
     * Filled by the subclass's collectInput and reused across submissions. While it is still null,
     * validatePrice skips its price checks.
     */
    protected ShouGouInput shouGouInput;


    /**
     * Written by onResponse and read by onComplete, so the last response decides whether
     * onComplete takes the success path.
     */
    private boolean publishSucceeded = false;
    /**
     * Set to true by onItemResult when an image item fails. Nothing shown resets it, so after one
     * failure every later success message gets the image-problem wording.
     */
    private boolean imageUploadFailed = false;


    /**
     * Fetched from ServerListCache on the first initRegionSelector call and reused by later calls.
     */
    private ServerListInfo regionData = null;

    /**
     * Holds the raw field text as typed; parsing into numbers happens in the validators and in
     * publish.
     */
    public class ShouGouInput {
        String unitPrice;
        String unitQty;
        String totalQty;
    }

    public PublishShouGouBaseFgt(Logger logger) {
        super(logger);
    }

    @Override
    protected View createView(LayoutInflater inflater, @Nullable ViewGroup container,
                              @Nullable Bundle savedInstanceState) {
        // Returns no view; subclasses override this to inflate the layout and assign rootView,
        // which every view helper below dereferences.
        return null;
    }

    public void setSaleItem(SaleItem saleItem) {
        this.saleItem = saleItem;
    }

    /**
     * Puts the fragment in edit mode; call this before the view is built so fillEditFields-style
     * code and the submit flow see the entry.
     */
    public void setEditingProduct(ShouGouItem editingProduct, BidListener listener) {
        this.editingProduct = editingProduct;
        fragmentStack = listener;
    }

    /**
     * Called by submit after collectInput; returning false stops the submission before any request
     * is sent.
     */
    protected abstract boolean validateInput();

    /**
     * Return true when a request was started, so its callback owns hiding the loading indicator;
     * returning false makes publishOrStopLoading hide it at once.
     */
    protected abstract boolean publish();

    protected abstract void collectInput();

    protected abstract ParamList buildParams();

    protected abstract void onLayoutReady();


    /**
     * Looks up the game config by saleItem.gameName through the live-room manager and loads its
     * logo URL into the game_logo view.
     */
    protected void loadGameLogo() {
        ImageView gameLogoImage = (ImageView) rootView.findViewById(R.id.game_logo);
        ImageLoader2.display(GameApp.getLiveRoomManager(null).findGame(saleItem.gameName).logoUrl, gameLogoImage, true);
    }


    /**
     * collectInput must run first, because both validators read shouGouInput. The loading
     * indicator is hidden again in publishOrStopLoading when publish() returns false.
     */
    public void submit() {
        collectInput();

        // && short-circuits, so validatePrice runs only once the subclass checks pass, and nothing
        // is sent unless both succeed.
        if (validateInput() && validatePrice()) {
            showLoading(true, false);

            // This is the step that leads to publish: in edit mode it deletes the old entry first,
            // otherwise it calls publishOrStopLoading straight away.
            deleteProduct();
        }
    }


    /**
     * A missing or inactive account is rejected before any price check. The price comes from
     * MoneyUtil.parseCents and must not exceed 99999999. When priceLimit is set, the price must
     * also not exceed priceLimit * 100. Returns true when shouGouInput is still null.
     */
    private boolean validatePrice() {
        UserInfo info = GameApp.getAccountManager(null).getUserInfo();
        if (info != null && info.isActive()) {
            if (shouGouInput != null) {
                int unitPrice1 = MoneyUtil.parseCents(shouGouInput.unitPrice);
                if (unitPrice1 > 99999999) {
                    ToastUtil.show(getActivity(), "价格超出限制范围!");
                    return false;
                }


                // The -1 sentinel disables this bound; for example, priceLimit 20 rejects any
                // parsed price above 2000.
                if (priceLimit != -1 && unitPrice1 > priceLimit * 100) {
                    ToastUtil.show(getActivity(), "价格超出限制范围!");
                    return false;
                }


                LimitCache.getInstance().find(saleItem.gameName, saleItem.categoryName);
            }
            return true;
        } else {
            ToastUtil.show(getActivity(), "您当前账号为临时帐号，不能发布商品!");
            return false;
        }
    }


    /**
     * Returns true only when a delete request was sent, which happens in edit mode. Publishing
     * then continues from the request callback rather than from here.
     */
    protected boolean deleteProduct() {
        if (editingProduct == null) {
            publishOrStopLoading();
            return false;
        } else {
            NetRequest request = new NetRequest();
            request.setUrl(String.format("%s/mall/index.php/product/delete_product_seller_account", ApiClient.httpsBaseUrl));
            // The existing entry is identified by its sgno, sent as the dbno parameter.
            request.addParam("dbno", editingProduct.sgno);
            request.setRequestType(1);
            request.setListener(new CallbackListener() {
                @Override
                public boolean isActive() {
                    // Lets the request layer ask whether this fragment is still active before
                    // delivering the callback.
                    return PublishShouGouBaseFgt.this.isActive();
                }

                @Override
                public void onCallback(Object param, String content, boolean bSuccess) {
                    // bSuccess is not checked, so publishing goes ahead whether or not the delete
                    // request succeeded.
                    publishOrStopLoading();
                }
            });
            request.send();
            return true;
        }
    }


    /**
     * Publishes, and hides the loading indicator only when publish() reports that nothing was
     * started.
     */
    private void publishOrStopLoading() {
        if (!publish()) {
            showLoading(false, false);
        }
    }

    @Override
    public void onRefresh(int state) {
    }

    @Override
    public void onResponse(Object tag, boolean bSuccess, String errmsg) {
        if (!bSuccess) {
            // An empty server message is replaced by a default that depends on the mode: a publish
            // failure for a new entry, an update failure in edit mode.
            if (errmsg.equals("")) {
                errmsg = editingProduct == null ? "发布失败了:(" : "更新失败了:(";
            }
            ToastUtil.show(getActivity(), errmsg);
        }
        // Recorded here and read by onComplete, which acts on the result of the last response.
        publishSucceeded = bSuccess;
    }

    @Override
    public void onComplete(Object tag) {
        // The loading indicator is hidden whatever the outcome; the rest runs only when the last
        // onResponse reported success.
        showLoading(false, false);

        if (publishSucceeded) {


            // Broadcasts an AppSession change so other listeners can refresh after a publish or
            // update.
            AppSession.notifyChange(AppSession.CHANGE_5);
            if (editingProduct == null) {


                Activity activity = getActivity();
                // The success page is shown only when hosted by CreateSellerProductActivity; in
                // any other activity a new publish ends here without navigating.
                if (activity instanceof CreateSellerProductActivity) {
                    PublishSuccessFragment fg = new PublishSuccessFragment();
                    fg.setProduct(saleItem);
                    fg.setResultText(this.imageUploadFailed ? "恭喜发布成功" + " ,但图片上传有点小问题!" : "恭喜发布成功");
                    FragmentNavigator.navigate(this, fg, 0, false);
                    return;
                }
            } else {


                // Edit mode: the caller is told the sub-page finished, only while it is still
                // active, before a toast and a back press close this page.
                if (fragmentStack != null && fragmentStack.isActive()) {
                    fragmentStack.onSubPageFinished(PublishShouGouBaseFgt.class);
                }


                ToastUtil.show(getActivity(), this.imageUploadFailed ? "更新成功，但图片有点问题:(" : "更新成功");


                getActivity().onBackPressed();
            }
        }
    }

    @Override
    public void onCancelled() {

    }

    @Override
    public boolean onItemResult(int requestType, String picStr, int errCode, boolean bSuccess, String content) {
        // Any failure sets imageUploadFailed and shows a toast naming the picture and the action.
        // Returns false for a failed item and true otherwise.
        if (!bSuccess) {


            this.imageUploadFailed = !bSuccess;


            // requestType 1 is labelled as an upload; any other value is labelled as a delete.
            String action = requestType == 1 ? "上传" : "删除";
            String errmsg = String.format("图像%s%s失败了", picStr, action);
            ToastUtil.show(getActivity(), errmsg);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onFinished() {
        if (imageUploadFailed) {

        }
    }


    /**
     * Returns the ZhenYing input only for the game "wow" when its config has ZhenYing. When the
     * config has none, the container is hidden. Every other case returns null, including a missing
     * container.
     */
    protected SuperAutoComplete initZhengyingSelector() {
        View container = rootView.findViewById(R.id.zhengying_container);
        if (container != null) {
            GameConfig gameConfig = GameApp.getLiveRoomManager(null).findGame(this.saleItem.gameName);
            if (gameConfig.hasZhenYing()) {
                if (this.saleItem.gameName.equals("wow")) {
                    String[] entries = InputHelpRepository.emptyPairA();
                    String[] values = InputHelpRepository.emptyPairB();

                    SuperAutoComplete zhengyingInput = (SuperAutoComplete) rootView
                            .findViewById(R.id.role_game_zhenying);
                    zhengyingInput.setStringItems(entries, values);
                    // With five or fewer values the key listener is removed, so the field cannot
                    // be typed into and only list picks remain.
                    if (values.length <= 5) {
                        zhengyingInput.setKeyListener(null);
                    }
                    return zhengyingInput;
                }
            } else {
                container.setVisibility(View.GONE);
            }
        }
        return null;
    }


    /**
     * The region field shows only when saleItem's need_match_server param is "1"; otherwise its
     * container is hidden and null is returned. The returned control is filled later, when the
     * server list reports back through the listener.
     */
    protected SuperAutoComplete initRegionSelector(final boolean allOptionEnabled, final String allOptionText) {


        View container = rootView.findViewById(R.id.region_container);


        if (container != null) {
            boolean matchServer = this.saleItem.getParam("need_match_server", "0").equals("1");
            if (!matchServer) {
                container.setVisibility(View.GONE);
            } else {
                SuperAutoComplete result = (SuperAutoComplete) rootView.findViewById(R.id.role_game_region);


                if (regionData == null) {
                    regionData = ServerListCache.getInstance().getServerList(this.saleItem.gameName);
                }

                final SuperAutoComplete control = result;
                // Replaces any listener set on regionData by an earlier call; the control is
                // filled only inside onResult.
                regionData.setListener(new ServerListCallback() {
                    @Override
                    public boolean isActive() {
                        return PublishShouGouBaseFgt.this.isActive();
                    }

                    @Override
                    public void onResult(Object tag, boolean bSuccess) {
                        String[] values = null;
                        String[] entries = null;

                        // bSuccess is not checked; the control is filled from whatever entries
                        // regionData holds. With zero entries, both arrays stay null and are
                        // passed as null.
                        int count = regionData.getEntryCount();
                        if (count != 0) {
                            values = new String[count];
                            entries = new String[count];
                            for (int i = 0; i < count; i++) {
                                ServerListInfo.ServerEntry entry = regionData.getEntry(i);
                                values[i] = entry.getHint();
                                entries[i] = entry.getName();
                            }
                        }


                        // Hints are passed first and names second, matching how the arrays were
                        // filled above.
                        control.setStringItems(values, entries);
                        if (allOptionEnabled) {
                            // Adds the "qb" / 全部 pair and shows allOptionText as the starting
                            // value.
                            control.setStringPair("qb", "全部");
                            control.setText(allOptionText);
                        }
                    }
                });
                return result;
            }
        }
        return null;
    }


    protected void initProfessionSelector(boolean allOptionEnabled) {
        View container = rootView.findViewById(R.id.zb_suitable_zhiye_container);


        if (container != null) {
            // Only the exact string "1" shows the profession field; the "" default hides it.
            String sZhiYe = this.saleItem.getParam("showZhiYe", "");
            if (!sZhiYe.equals("1")) {
                container.setVisibility(View.GONE);
            } else {
                final SuperAutoComplete zhiyeInput = (SuperAutoComplete) container
                        .findViewById(R.id.product_suitable_zhiye);


                GameConfig gameConfig = GameApp.getLiveRoomManager(null).findGame(this.saleItem.gameName);
                if (gameConfig != null) {
                    GameConfig.JobList zhiye = gameConfig.getZhiYe();
                    if (zhiye != null) {
                        ArrayList<String> names = zhiye.getNames();
                        ArrayList<String> values = zhiye.getHints();
                        // Without hints, the names alone are the items; with hints, the hints go
                        // first and the names second, the same order as the region selector.
                        if (values == null) {
                            zhiyeInput.setListItems(names, null);
                        } else {
                            zhiyeInput.setListItems(values, names);
                        }
                        if (allOptionEnabled) {
                            // The all option is paired in the same shape as the items: a name with
                            // no value when there are no hints, otherwise "qb" paired with 全部.
                            if (values == null) {
                                zhiyeInput.setStringPair("全部", null);
                            } else {
                                zhiyeInput.setStringPair("qb", "全部");
                            }

                            zhiyeInput.setText("全部");
                        }
                    }
                }
            }
        }
    }

    protected void pickImages(String[] uris) {


        // Editing needs imageInfo already loaded; a new entry may pick images without it.
        if (imageInfo == null && editingProduct != null) {


            ToastUtil.show(getActivity(), "无法获取图片信息");
        } else {
            EditSelectPictureFragment selectPictureFg = new EditSelectPictureFragment();

            selectPictureFg.setMaxPictures(this.saleItem.getMaxPictureCount());

            int imageCount = uris == null ? 0 : uris.length;
            if (imageCount > 0) {
                // The URIs are copied element by element, so the picker holds its own array rather
                // than the caller's.
                String[] newUris = new String[imageCount];
                for (int i = 0; i < imageCount; i++) {
                    newUris[i] = uris[i];
                }
                selectPictureFg.setPictureUris(newUris);
            }


            // The picker reports through canNotify and onImagesPicked, so selections go to
            // whatever the subclass puts in onImagesPicked, and only while this fragment is
            // active.
            selectPictureFg.setPictureListener(new EditSelectPictureFragment.PictureListener() {

                @Override
                public boolean canNotify() {
                    return PublishShouGouBaseFgt.this.isActive();
                }

                @Override
                public void onPicturesSelected(String[] picList) {
                    onImagesPicked(picList);
                }
            });
            FragmentNavigator.navigate(this, selectPictureFg, 0, false);
        }
    }

    /**
     * Hook for subclasses; the base ignores the picked list.
     */
    public void onImagesPicked(String[] picList) {

    }
}
