/*
 * Shows one posted order that the user may take, and runs the taking flow. createView needs
 * orderInfo, so setOrderInfo must come first; if the order's game is not cached yet, rows are
 * bound only after putTradeInfo reports success. bindViews sets up the button, and loadAll then
 * appends the display areas in a fixed top-to-bottom order and writes the deposit total. A tap
 * checks seller permission, fetches server time, checks the deadline, reads the available deposit,
 * asks for confirmation and starts a payment of totalDeposit. For request 260, a success result
 * notifies the BidListener and closes the page; any other result calls the cancel endpoint.
 */
package com.telralor.game.ui.main.PaoJieDan;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.DateUtil;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.CallbackListener;
import com.telralor.game.master.NetRequest;
import com.telralor.game.master.balance.BalanceRequest;
import com.telralor.game.master.catalog.GameConfig;
import com.telralor.game.master.catalog.HomeDataManager;
import com.telralor.game.master.catalog.labels.DepositLabelConfig;
import com.telralor.game.master.mallitems.BidListener;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.master.order.PayOrder;
import com.telralor.game.master.publish.PublishForm;
import com.telralor.game.master.serverpath.ServerPathFormatter;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.common.ConfirmPopupWnd;
import com.telralor.game.ui.common.view.LoadingImageView;
import com.telralor.game.ui.main.ItemViewUtils;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.pay.PayGoodsFragment;
import com.telralor.game.ui.user.seller.SellerPermissionHelper;
import com.telralor.game.util.MoneyUtil;
import com.telralor.game.util.ResponseUtil;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.params.ParamList;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 该类为抛接单界面
 *
 */
public class JieDanGoodsDetailFragment extends FragmentRoot {
    public static final int REQUEST_CODE = 4097;

    /**
     * Root of the inflated layout; every later findViewById goes through it, so it must be set
     * before bindViews or refreshPrices run.
     */
    private View contentView = null;
    /**
     * Every area made by addDisplayArea is appended here, so rows appear in the order loadAll
     * creates them.
     */
    private LinearLayout displayArea = null;
    ParamList params = null;

    /**
     * Resolved in initNameColor and used for both label and value of the nickname row in
     * showBuyerRows.
     */
    private int nameColor = 0;

    /**
     * Read in createView, so it must be set through setOrderInfo before the view is created.
     */
    PaoDanOrderRequest.PaoDanOrderInfo orderInfo;
    String title;

    /**
     * URIs for the picture viewer; showPicture leaves the picture container hidden while this is
     * null.
     */
    String[] images;

    LoadingImageView picView;
    Button payButton;

    /**
     * rewardText is captured in showInfoRows and also acts as the guard in refreshPrices: nothing
     * is written until it exists.
     */
    TextView rewardText, compensationText, depositText;
    /**
     * price copies orderInfo.price; totalDeposit is depositComplete + depositDdsafe, e.g. 10.00 +
     * 5.00 = 15.00, and is both the figure in the bottom bar and the amount sent to payment.
     */
    float price, totalDeposit;

    /**
     * Number of pending loads: loadIfReady loads only when this is zero, and onLoadFinished
     * reloads once it drops back to zero.
     */
    private int loadingCount = 0;

    /**
     * Receives onSubPageFinished with this class once a deposit payment succeeds; JieDanGoodsView
     * passes itself.
     */
    private BidListener listener = null;

    /**
     * 初始化标题栏
     */
    private void setupTitleBar() {
        // A new TitleBar is built on each call, so onRefresh can call this again to reapply the
        // title, back button and hidden right side.
        TitleBar titleBar = new TitleBar(this.getActivity());
        titleBar.setTitle("商品信息");
        titleBar.showBackButton();
        titleBar.setRightVisible(false);
    }

    private void initNameColor() {
        nameColor = getResources().getColor(R.color.lightblue);
    }

    /**
     * 创建视图
     */
    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent so the view tree exists before either branch below binds rows
        // into it.
        contentView = inflater.inflate(R.layout.goods_detail, null);
        // If the order's game is not cached, binding waits for putTradeInfo and a spinner is shown
        // meanwhile; otherwise rows are bound at once.
        if (GameApp.getLiveRoomManager(null).findGame(orderInfo.game) == null) {
            showLoading(true, false);
            GameApp.getLiveRoomManager(null).putTradeInfo(orderInfo.game, new HomeDataManager.DataListener() {
                @Override
                public boolean isActive() {
                    // Forwards this fragment's own active state to the manager's listener.
                    return JieDanGoodsDetailFragment.this.isActive();
                }

                @Override
                public void onResult(String gameName, boolean isSuccess) {
                    if (isSuccess) {
                        bindViews();
                    } else {
                        // On failure only the spinner is hidden, so the page stays empty, with no
                        // rows and no click listener.
                        showLoading(false, false);
                    }
                }
            });
        } else {
            bindViews();
        }
        return contentView;
    }

    /**
     * 绑定视图
     */
    private void bindViews() {
        GameApp.getLiveRoomManager(null).findGame(orderInfo.game);
        title = orderInfo.title;

        displayArea = (LinearLayout) contentView.findViewById(R.id.displayArea);

        picView = (LoadingImageView) contentView.findViewById(R.id.pic_view);
        payButton = (Button) contentView.findViewById(R.id.pay_btn);
        // Set before setupListeners, because checkOwnOrder may then replace it with the own-order
        // text.
        payButton.setText("接单");

        // Order matters: setupListeners needs payButton and picView found above, and loadIfReady
        // appends into displayArea.
        setupTitleBar();
        initNameColor();
        setupListeners();
        loadIfReady();
    }

    private boolean checkOwnOrder() {
        boolean ret = false;
        // The id of the current user comes from PublishForm.getBaseUrl; if it is null, the order
        // is never treated as the user's own.
        String uuid = PublishForm.getBaseUrl(this.getActivity());
        if (uuid != null && uuid.equals(orderInfo.buyerUuid)) {
            payButton.setText("自己的抛单");
            payButton.setBackgroundColor(getResources().getColor(R.color.lightblue));
            payButton.setEnabled(false);
            ret = true;
        }
        return ret;
    }

    private void setupListeners() {
        // For the user's own order the button is disabled and gets no click listener at all.
        if (checkOwnOrder() == false) {
            this.payButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JieDanGoodsDetailFragment.this.onPayClick();
                }
            });
        }

        picView.bindFragment(this, true);
        picView.setShowCountInfo(true);
    }

    public void setOrderInfo(PaoDanOrderRequest.PaoDanOrderInfo orderInfo) {
        this.orderInfo = orderInfo;
    }

    @Override
    public void onRefresh(int tag) {
        // checkOwnOrder only ever disables the button, so a refresh can never re-enable it; rows
        // are not rebuilt here.
        setupTitleBar();
        checkOwnOrder();
    }

    /**
     * 初始化数据获取
     */
    private void loadIfReady() {
        // While loads are pending, nothing is drawn now; otherwise rows are built right away and
        // the spinner from createView is hidden.
        if (loadingCount != 0) {
            return;
        }
        loadAll();
        this.showLoading(false, false);
    }

    private void onLoadFinished() {
        // Each finished load decrements the counter; the last one hides the spinner and runs
        // loadAll.
        loadingCount--;
        if (loadingCount == 0) {
            this.showLoading(false, false);
            loadAll();
        }
    }

    private void loadAll() {
        // showInfoRows must run before the price refresh, because it captures rewardText, which
        // refreshPrices needs in order to write anything.
        showPicture();
        showInfoRows();
        showContentRows();

        refreshPrice();

        showGameRows();
        refreshPrices();
    }

    private void refreshPrice() {
        // Goes through onRefreshPrice, which calls refreshPrices for any type value.
        onRefreshPrice(1);
    }

    /**
     * 显示图片
     */
    private void showPicture() {
        // Only the first image is loaded now; the full array is handed to picView for browsing.
        if (images != null) {
            contentView.findViewById(R.id.pic_container).setVisibility(View.VISIBLE);
            picView.setUris(images);
            picView.loadImage(images[0], false);
        }
    }

    private void showInfoRows() {
        FragmentActivity activity = this.getActivity();
        // An untitled area with no rows created in advance; rows 0 to 5 are then bound by index.
        View infoAreaView = this.addDisplayArea(false, null, 0);
        ItemViewUtils.bindAttrItem(activity, infoAreaView, 0, "标题", this.orderInfo.title);
        // The reward value is drawn in red, and its TextView is kept so that refreshPrices can
        // rewrite it with the 元 suffix.
        View priceView = ItemViewUtils.bindAttrItemStyled(activity, infoAreaView, 1, "报酬", null, null,
                MoneyUtil.formatMoney(this.orderInfo.price, true), Integer.valueOf(0xFFFF0000));
        rewardText = (TextView) priceView.findViewById(R.id.item_value);

        String text = DepositLabelConfig.getLabel(DepositLabelConfig.DEPOSIT_COMPLETE);
        // Deposit rows take their labels from DepositLabelConfig and their amounts from the order,
        // each with its own icon.
        String money = String.format(MoneyUtil.formatMoney(this.orderInfo.depositComplete, true));
        View depositView = ItemViewUtils.bindAttrItemStyled(activity, infoAreaView, 2, text, null,
                Integer.valueOf(R.drawable.pei), money, Integer.valueOf(0xFF000000));
        compensationText = (TextView) depositView.findViewById(R.id.item_value);

        text = DepositLabelConfig.getLabel(DepositLabelConfig.DEPOSIT_DDSAFE);
        money = String.format(MoneyUtil.formatMoney(this.orderInfo.depositDdsafe, true));
        ItemViewUtils.bindAttrItemStyled(activity, infoAreaView, 3, text, null,
                Integer.valueOf(R.drawable.bao), money, Integer.valueOf(0xFF000000));
        ItemViewUtils.bindAttrItem(activity, infoAreaView, 4, "发布日期", String.format("%s", this.orderInfo.createDate));
        // A non-empty endTime is shown as the latest finish time; otherwise the row shows finish
        // in hours, e.g. 24 becomes "24", while 0 or less shows blank.
        if (this.orderInfo.endTime.length() > 0) {
            ItemViewUtils.bindAttrItem(activity, infoAreaView, 5, "最迟完成时间", this.orderInfo.endTime);
        } else {
            ItemViewUtils.bindAttrItem(activity, infoAreaView, 5, "要求完成时间(小时)", this.orderInfo.finish > 0 ? ("" + this.orderInfo.finish) : "");
        }
    }

    private void showGameRows() {
        FragmentActivity activity = this.getActivity();
        // The empty title makes addDisplayArea hide the title text and add 5dp of top padding.
        View gameRowsView = this.addDisplayArea(true, "", 0);

        GameApp.getLiveRoomManager(null).getProductPost(this.orderInfo.game).getRoot();

        ItemViewUtils.bindAttrItem(activity, gameRowsView, 0, "游戏", GameApp.getLiveRoomManager(null).resolveUrl(this.orderInfo.game));
        // 第0行为游戏, 之后的行索引随游戏类型递增
        int index = 1;
        boolean isMobile = GameConfig.isMobileGame(this.orderInfo.game);
        // Mobile games get an account-type row from gameOs and webName, which moves the server row
        // to index 2 and the role row to 3; otherwise they sit at 1 and 2.
        if (isMobile) {
            ArrayList<String> parts = new ArrayList<String>();
            parts.add(this.orderInfo.gameOs);
            parts.add(this.orderInfo.webName);
            String server = ServerPathFormatter.joinPathParts(parts);
            ItemViewUtils.bindAttrItem(activity, gameRowsView, index++, "账号类型", server);
        }

        String server;
        // Server text differs: mobile uses buyerServer alone, while other games join buyerServer
        // and gameOs through joinPathParts.
        if (isMobile) {
            ArrayList<String> parts = new ArrayList<String>();
            parts.add(this.orderInfo.buyerServer);
            server = ServerPathFormatter.joinPathParts(parts);
        } else {
            ArrayList<String> parts = new ArrayList<String>();
            parts.add(this.orderInfo.buyerServer);
            parts.add(this.orderInfo.gameOs);
            server = ServerPathFormatter.joinPathParts(parts);
        }
        ItemViewUtils.bindAttrItem(activity, gameRowsView, index++, "区服", server);
        String role = this.orderInfo.buyerRole;
        ItemViewUtils.bindAttrItem(activity, gameRowsView, index++, "游戏角色", role);
    }

    private void showBuyerRows() {
        FragmentActivity activity = this.getActivity();
        // A titled 买家 area whose nickname row is drawn entirely in nameColor.
        View infoAreaView = this.addDisplayArea(true, "买家", 0);
        String nick = this.orderInfo.webName;
        ItemViewUtils.bindAttrItemStyled(activity, infoAreaView, 0, "玩家昵称", Integer.valueOf(this.nameColor), null, nick, Integer.valueOf(this.nameColor));
    }

    private void showContentRows() {
        FragmentActivity activity = this.getActivity();
        // Each area is added only when its text is non-empty; one row is created in advance and
        // filled with the text as its label and an empty value, and requirements are drawn in red.
        if (this.orderInfo.content.length() > 0) {
            View infoAreaView = this.addDisplayArea(true, "代练内容", 1);
            ItemViewUtils.bindAttrItem(activity, infoAreaView, 0, this.orderInfo.content, "");
        }

        if (this.orderInfo.require.length() > 0) {
            View infoAreaView = this.addDisplayArea(true, "代练要求", 1);
            ItemViewUtils.bindAttrItemStyled(activity, infoAreaView, 0, this.orderInfo.require, Integer.valueOf(0xFFFF0000), null, "", null);
        }
    }

    private View addDisplayArea(boolean showTitle, String titleText, int itemStartCount) {
        FragmentActivity activity = this.getActivity();
        LayoutInflater inflater = LayoutInflater.from(this.getActivity());

        LinearLayout area = (LinearLayout) inflater.inflate(R.layout.goods_detail_displayarea, null);
        // Three cases: showTitle false hides the whole title bar; true with null or empty text
        // hides only the title text and pads the top by 5dp; otherwise the text is shown.
        if (showTitle) {
            TextView titleTextView = (TextView) area.findViewById(R.id.area_title);
            if (titleText == null || titleText.length() == 0) {
                area.setPadding(0, ResponseUtil.dpToPx(JieDanGoodsDetailFragment.this.getActivity(), 5), 0, 0);
                titleTextView.setVisibility(View.GONE);
            } else {
                titleTextView.setText(titleText);
            }
        } else {
            View titleBar = area.findViewById(R.id.displayArea_titleBar);
            titleBar.setVisibility(View.GONE);
        }

        // Creates itemStartCount rows in advance at indexes 0 to itemStartCount-1 before the
        // callers bind content into them.
        for (int ii = 0; ii < itemStartCount; ++ii) {
            ItemViewUtils.addAttrItem(activity, area, inflater, ii);
        }

        // Appends to displayArea, so this works only after bindViews has found that container.
        this.displayArea.addView(area);
        return area;
    }

    /**
     * Only request 260 is handled. RESULT_JIE_DAN means the deposit payment went through, so the
     * listener is told and the page closes. Any other result cancels the taken order on the
     * server.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 260) {
            return;
        } else {
            if (resultCode == PayGoodsFragment.RESULT_JIE_DAN) {
                if (this.listener != null) {
                    this.listener.onSubPageFinished(JieDanGoodsDetailFragment.class);
                }
                this.getActivity().onBackPressed();
            } else {
                this.cancelOrder();
            }
        }
    }

    public void setListener(BidListener listener) {
        this.listener = listener;
    }

    private void onRefreshPrice(int type) {
        this.refreshPrices();
    }

    private void refreshPrices() {
        // If showInfoRows has not run yet, rewardText is null and neither price nor totalDeposit
        // is updated.
        if (this.rewardText != null) {
            this.price = this.orderInfo.price;
            this.rewardText.setText(MoneyUtil.formatMoney(this.price, false) + "元");
            // Worked example: depositComplete 10.00 and depositDdsafe 5.00 give 15.00 beside the
            // "押金: ￥" label.
            this.totalDeposit = this.orderInfo.depositComplete + this.orderInfo.depositDdsafe;
            TextView des = (TextView) contentView.findViewById(R.id.pay_prices_des_tv);
            des.setText("押金: ￥");
            TextView price = (TextView) contentView.findViewById(R.id.pay_prices_tv);
            price.setText(MoneyUtil.formatMoney(this.totalDeposit, false));
        }
    }

    /**
     * Returns cur_time from a JSON response that ResponseUtil.isSuccess accepts; a failure
     * response or a parse error yields "", which checkDeadline reports as an unknown time.
     */
    private String parseCurrentTime(String result) {
        String server_time = "";

        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(result);
            if (ResponseUtil.isSuccess(jsonObj, result)) {
                server_time = JsonUtil.getString(jsonObj, "cur_time", "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            server_time = "";
        }
        return server_time;
    }

    private int compareDeadline(String tmpCurTime) {
        int ret = 0;
        if (this.orderInfo.expireDate.length() > 0 && DateUtil.parseDate(this.orderInfo.expireDate) != null
                && DateUtil.parseDate(tmpCurTime) == null) {
        }
        return ret;
    }

    private void requestCurrentTime() {
        // Builds the time URL on ApiClient.httpsBaseUrl; the response is handled by the listener
        // below.
        final String url = String.format("%s/mall/index.php/common/get_current_time", ApiClient.httpsBaseUrl);
        NetRequest request = new NetRequest(url, false, 0);
        request.setListener(new CallbackListener() {
            @Override
            public boolean isActive() {
                return JieDanGoodsDetailFragment.this.isActive();
            }

            @Override
            public void onCallback(Object sender, String result, boolean ret) {
                // The spinner from startTimeCheck is hidden before checkDeadline decides whether
                // to continue.
                JieDanGoodsDetailFragment.this.showLoading(false, false);
                String time = "";
                // If the request failed, time stays "" and checkDeadline shows the cannot-get-time
                // toast.
                if (ret) {
                    time = JieDanGoodsDetailFragment.this.parseCurrentTime(result);
                }
                JieDanGoodsDetailFragment.this.checkDeadline(time);
            }
        }); // end of request.setListener(new CallbackListener
        request.send();
    }

    private void onPayClick() {
        // Sellers go straight to the time check; others are sent to SellerPermissionHelper, whose
        // callbacks here do nothing, so taking the order needs another tap afterwards.
        if (SellerPermissionHelper.isSellerEnabled()) {
            this.startTimeCheck();
        } else {
            SellerPermissionHelper.openWorkerOrEnable(this, contentView, new SellerPermissionHelper.SellerPermissionListener() {
                @Override
                public void onAllowed(boolean allowed) {
                }

                @Override
                public void onWorkerOpenResult(boolean opened) {
                }
            });
        }
    }

    /**
     * Starts the chain: time request, then checkDeadline, checkDeposit, confirmDeposit and finally
     * submitJieDan.
     */
    private void startTimeCheck() {
        this.showLoading(true, false);
        this.requestCurrentTime();
    }

    private void checkDeadline(String tmpTimeCur) {
        int ret = 0;
        // An empty time leaves ret at 0, so the spinner is hidden and the chain stops here.
        if (tmpTimeCur.length() == 0) {
            ToastUtil.show(this.getActivity(), "抱歉, 无法获取当前时间!");
        } else {
            int ret1 = this.compareDeadline(tmpTimeCur);
            if (ret1 <= 0) { // 未超过接单截止时间
                ret = 1;
            } else {
                ToastUtil.show(this.getActivity(), "已超过了接单截止时间!");
            }
        }

        // Only a passed deadline check moves on to the balance request.
        if (ret != 0) {
            this.checkDeposit();
        } else {
            this.showLoading(false, false);
        }
    }

    private void checkDeposit() {
        final BalanceRequest request = new BalanceRequest();
        request.execute(new CallbackListener() {
            @Override
            public boolean isActive() {
                return JieDanGoodsDetailFragment.this.isActive();
            }

            @Override
            public void onCallback(Object sender, String result, boolean ret) {
                JieDanGoodsDetailFragment.this.showLoading(false, false);
                // Null balance info means the account data could not be read, and only a toast is
                // shown.
                if (request.getBalanceInfo() != null) {
                    // A missing available_deposit key falls back to "", which MoneyUtil.toFloat
                    // then parses.
                    String depoString = request.getBalanceInfo().getOrDefault("available_deposit", "");
                    float deposit = MoneyUtil.toFloat(depoString);

                    // Multiplying by 100 keeps the sign, so any negative balance is rejected, e.g.
                    // -0.5 gives -50 and the 数据错误 toast.
                    float total = deposit * 100;
                    if (total < 0) {
                        ToastUtil.show(JieDanGoodsDetailFragment.this.getActivity(), "数据错误!");
                    } else {
                        JieDanGoodsDetailFragment.this.confirmDeposit(deposit);
                    }
                } else {
                    ToastUtil.show(JieDanGoodsDetailFragment.this.getActivity(), "无法获取用户账号信息!");
                }
            }
        }); // end of request.fetch(new CallbackListener
    }

    private void confirmDeposit(float deposit) {
        String tip = "";
        // Compares truncated whole cents, e.g. a balance of 12.345 gives 1234 against 1500 for a
        // 15.00 deposit, so the shortfall prompt shows the difference of 2.655 formatted by
        // formatMoney.
        if ((int) (deposit * 100) < (int) (this.totalDeposit * 100)) {
            tip = "您的可用商品金不足" + MoneyUtil.formatMoney(this.totalDeposit, false) + "元, 是否支付差额"
                    + MoneyUtil.formatMoney((this.totalDeposit - deposit), false) + "?";
        } else {
            tip = "将从您的可用商品金中扣除" + MoneyUtil.formatMoney(this.totalDeposit, false) + "元做为押金, 确认接单?";
        }
        // Both prompts lead to the same submitJieDan, which sends totalDeposit as the order
        // amount; cancelling does nothing.
        ConfirmPopupWnd srcWnd = new ConfirmPopupWnd(this.getActivity(), tip, new ConfirmPopupWnd.ConfirmListener() {
            @Override
            public void onConfirm() {
                submitJieDan();
            }

            @Override
            public void onCancel() {
            }
        });
        // show出来
        srcWnd.show(this.contentView);
    }

    private void submitJieDan() {
        PayOrder order = new PayOrder();

        // The posted order's pjNo travels in remark, and the JieDan pay mode tells the payment
        // flow what kind of order this is.
        order.remark = this.orderInfo.pjNo;
        order.payMode = PayOrder.PayMode.ENPayMode_JieDan;
        order.amount = this.totalDeposit;
        order.status = 1;
        order.orderNo = "接单,支付保证金";

        // The payment is started with this fragment, its activity and the filled order.
        ResponseUtil.startPayment(this.getActivity(), this, order);
    }

    private void cancelOrder() {
        this.showLoading(true, false);

        // The endpoint for cancelling a taken order; pjno identifies it.
        String url = ApiClient.httpsBaseUrl + "/mall/index.php/Paojiedan/jiedan_cancel";

        NetRequest request = new NetRequest(url, true, 1);
        request.addParam("pjno", this.orderInfo.pjNo);

        request.setListener(new CallbackListener() {
            @Override
            public boolean isActive() {
                return JieDanGoodsDetailFragment.this.isActive();
            }

            @Override
            public void onCallback(Object sender, String result, boolean ret) {
                // The response body is ignored; only the spinner is hidden.
                JieDanGoodsDetailFragment.this.showLoading(false, false);
            }
        }); // end of request.setListener(new CallbackListener
        request.send();
    }

}
