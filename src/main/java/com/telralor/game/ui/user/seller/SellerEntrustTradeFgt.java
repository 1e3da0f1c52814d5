/*
 * Shows a form where the seller enters game account details for an order and posts them to the
 * mall server. setOrder must be called before the view is created, because showTitle and fillViews
 * read orderInfo at once. fillViews prefills the buyer's role, region and server and starts the
 * region and server list load. When tradeType is 1, it also fetches previously saved account data
 * to edit. submitEntrust checks the fields, runs encryptFields and posts them. Each response
 * callback calls hideLoading first and stops there when it returns false.
 */
package com.telralor.game.ui.user.seller;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.master.publish.AccountInfo;
import com.telralor.game.master.serverlist.ServerListCallback;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.SuperAutoComplete;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.user.order.OrderInfo;
import com.telralor.game.util.params.ParamList;

import org.apache.log4j.Logger;

public class SellerEntrustTradeFgt extends FragmentRoot {

    private static final Logger logger = Logger.getLogger(SellerEntrustTradeFgt.class);
    View initViews;
    OrderInfo orderInfo;
    ApiClient.ResultCallback callback;
    /**
     * When false, the submit button is hidden, so the form can only be viewed.
     */
    boolean entrustable = false;

    public SellerEntrustTradeFgt() {
        super(logger);
    }

    public void setOrder(OrderInfo info, boolean entrustable, ApiClient.ResultCallback callback) {
        this.callback = callback;
        this.orderInfo = info;
        this.entrustable = entrustable;
    }

    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        initViews = inflater.inflate(R.layout.seller_entrust_trade_fgt, container, false);
        this.showTitle();
        fillViews();
        return initViews;
    }

    @Override
    public void onRefresh(int eventID) {
        this.showTitle();
    }

    void showTitle() {
        TitleBar titleBar = new TitleBar(this.getActivity());
        titleBar.showBackButton();
        // Only tradeType 1 sets a title here; other types keep whatever TitleBar shows by default.
        if (orderInfo.tradeType == 1) {
            titleBar.setTitle("修改委托游戏账号");
        }
        titleBar.setRightVisible(false);
    }

    private void fillViews() {
        EditText game = (EditText) initViews.findViewById(R.id.game);
        game.setText(orderInfo.buyer.gameRole);
        // regionView and serverView are assigned here, so fillAccount and submitEntrust depend on
        // fillViews having run.
        regionView =  (SuperAutoComplete)initViews.findViewById(R.id.game_region);
        regionView.setText(orderInfo.buyer.region);
        serverView = (SuperAutoComplete)initViews.findViewById(R.id.game_server);
        serverView.setText(orderInfo.buyer.server);

        // The lists load asynchronously, and regionListener attaches them to the region and server
        // views when they arrive.
        regionServerLoader.bindSource(regionListener, orderInfo.buyer.game);


        Button btn = (Button) initViews.findViewById(R.id.entrust_btn);
        if (this.entrustable) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitEntrust();
                }
            });
        } else {
            btn.setVisibility(View.GONE);
        }
        // tradeType 1 means editing existing data: the button is relabelled, the delegate hint is
        // hidden and saved data is fetched. That data later overwrites the region and server taken
        // from the buyer.
        if (orderInfo.tradeType == 1) {
            btn.setText("修改委托信息");
            initViews.findViewById(R.id.delegate_hint).setVisibility(View.GONE);
            loadAccountData();
        }

        // The sub-account row shows only when the game key is "wow". buyer.game must be non-null
        // because equals is called on it.
        if (orderInfo.buyer.game.equals("wow")) {
            initViews.findViewById(R.id.game_sub_accid_ll).setVisibility(View.VISIBLE);
        }
    }

    void loadAccountData() {
        this.showLoading(true, false);
        String url = ApiClient.httpsBaseUrl + "/mall/index.php/order/get_seller_account_data";
        ParamList params = new ParamList();
        // orderNo, orderType and sellerUuid are sent as strings to identify which saved account
        // record to return.
        params.addParam("orderno", String.valueOf(orderInfo.orderNo));
        params.addParam("order_type", String.valueOf(orderInfo.orderType));
        params.addParam("seller_uuid", String.valueOf(orderInfo.sellerUuid));

        GameApp.getApiClient(this.getActivity()).post3(url, params, true, new ApiClient.StringCallback() {
            @Override
            public void onSuccess(String data) {
                // When hideLoading returns false, the response is ignored and the form is left as
                // it is.
                if(!hideLoading()) {
                    return;
                }

                // If the parse yields null, fillAccount returns early and the prefilled buyer
                // values stay.
                AccountInfo item = AccountInfo.parseAccount(data, true);
                fillAccount(item);
            }

            @Override
            public void onResult(int errCode, String errMsg) {
                // only ends the loading state
                if (!hideLoading()) {
                    return;
                }
            }
        });
    }

    private void fillAccount(AccountInfo account) {
        if (account == null) {
            return;
        }

        ((EditText)initViews.findViewById(R.id.game_accid)).setText(account.gameAccount);
        ((EditText)initViews.findViewById(R.id.game_sub_accid)).setText(account.gameSubAccount);
        ((EditText)initViews.findViewById(R.id.game_password)).setText(account.gamePassword);
        ((EditText)initViews.findViewById(R.id.game_role)).setText(account.sellerRole);
        // These replace the buyer's region and server that fillViews placed in the same views.
        regionView.setText(account.sellerRegion);
        serverView.setText(account.sellerServer);
    }

    void submitEntrust() {
        AccountInfo item = new AccountInfo();
        item.gameAccount = ((EditText)initViews.findViewById(R.id.game_accid)).getText().toString();
        item.gameSubAccount = ((EditText)initViews.findViewById(R.id.game_sub_accid)).getText().toString();
        item.gamePassword = ((EditText)initViews.findViewById(R.id.game_password)).getText().toString();
        item.sellerRole = ((EditText)initViews.findViewById(R.id.game_role)).getText().toString();
        item.sellerRegion = regionView.getText().toString();
        item.sellerServer = serverView.getText().toString();

        // The sub-account may be blank. Any other empty field stops the submit with a toast before
        // any request is made.
        if (item.gameAccount.isEmpty() || item.gamePassword.isEmpty() || item.sellerRole.isEmpty()
                || item.sellerServer.isEmpty() || item.sellerRegion.isEmpty()) {
            ToastUtil.show(getActivity(), "信息填写不完整！");
            return;
        }

        // Runs after the emptiness checks and before the fields are copied into params. The checks
        // see what the user typed, and the request carries whatever encryptFields leaves in the
        // fields.
        item.encryptFields();

        String url = ApiClient.httpsBaseUrl + "/mall/index.php/order/add_order_seller_account_data";
        ParamList params = new ParamList();
        params.addParam("orderno", orderInfo.orderNo);
        params.addParam("game_account", item.gameAccount);
        params.addParam("game_sub_account", item.gameSubAccount);

        params.addParam("game_password", item.gamePassword);
        params.addParam("seller_role", item.sellerRole);
        params.addParam("seller_region", item.sellerRegion);
        params.addParam("seller_server", item.sellerServer);

        // Loading is shown only after validation passes, so a failed check never leaves the
        // indicator up.
        this.showLoading(true, false);
        GameApp.getApiClient(this.getActivity()).post2(url, params, true, new ApiClient.ResultCallback() {
            @Override
            public void onResult(int errCode, String errMsg) {
                if(!hideLoading()) {
                    return;
                }

                // On success the page closes itself via back navigation.
                if (errCode == ApiClient.ResultCallback.CODE_SUCCESS) {
                    ToastUtil.show(getActivity(), "委托成功", 2000);
                    // Back navigation is triggered on the host activity.
                    getActivity().onBackPressed();

                } else {
                    // The server's message is appended to the failure toast so the user sees why
                    // the request failed.
                    ToastUtil.show(getActivity(), "委托失败：" + errMsg , 2000);
                }
            }
        });
    }

    private AutoCompleteBinder regionServerLoader = new AutoCompleteBinder();
    SuperAutoComplete regionView;
    SuperAutoComplete serverView;

    /**
     * Callback for the region and server list load. On success it binds the loaded lists to the
     * game_region and game_server views; on failure it shows a toast. isActive passes on the
     * fragment's own state.
     */
    ServerListCallback regionListener = new ServerListCallback() {

        @Override
        public void onResult(Object tag, boolean success) {
            // Like the request callbacks, a false result from hideLoading drops this result.
            if(!hideLoading()) {
                return;
            }

            if (success) {
                regionServerLoader.bindViews(initViews, R.id.game_region, R.id.game_server);
            } else {
                ToastUtil.show(getActivity(), "无法获取服务器列表!");
            }
        }

        @Override
        public boolean isActive() {
            return SellerEntrustTradeFgt.this.isActive();
        }
    };

}
