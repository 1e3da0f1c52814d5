/*
 * Collects, checks and submits a run order ("跑单") form in three modes: a new order, modifying or
 * cancelling an existing one, and listing an existing order. Creating the view counts the
 * asynchronous loads it needs, which are price-range data and order detail. It shows a loading
 * state, and once every callback has reported back, setupAll derives the price threshold and
 * builds the views. publish copies the form into a fresh PaoDanOrderInfo, validates it against the
 * threshold and the chosen extra-deposit tier, adds that tier's fee and deposit, submits it and
 * then starts payment. A payment result either closes the page or reloads the detail in modify
 * mode.
 */
package com.telralor.game.ui.main.PaoJieDan;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.DateUtil;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.chongnengbase.ui.EditDelCtrl;
import com.telralor.game.cn.R;
import com.telralor.game.master.CallbackListener;
import com.telralor.game.master.NetRequest;
import com.telralor.game.master.account2.RoleInfo;
import com.telralor.game.master.account2.UserInfo;
import com.telralor.game.master.live.IGameDataSetter;
import com.telralor.game.master.catalog.GameConfig;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.master.catalog.labels.DepositLabelConfig;
import com.telralor.game.master.mallitems.BidListener;
import com.telralor.game.master.mallitems.DepositList;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.master.order.PayOrder;
import com.telralor.game.master.serverlist.ServerListCallback;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.common.NoticePopupWnd;
import com.telralor.game.ui.login.LoginActivity;
import com.telralor.game.ui.main.EditTextPrefixHelper;
import com.telralor.game.ui.main.PaoJieDan.PaoDanOrderRequest.PaoDanOrderInfo;
import com.telralor.game.ui.main.SuperAutoComplete;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.pay.PayGoodsFragment;
import com.telralor.game.ui.user.order.OrderInfo;
import com.telralor.game.ui.user.seller.AutoCompleteBinder;
import com.telralor.game.ui.user.seller.sellgoods.ExpandablePanel;
import com.telralor.game.util.CryptoUtil;
import com.telralor.game.util.FragmentNavigator;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.MoneyUtil;
import com.telralor.game.util.ResponseUtil;
import com.telralor.game.util.params.ParamList;

import java.util.ArrayList;
import java.util.Calendar;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 跑单
 */
public class MyPaoDanFgt extends FragmentRoot implements IGameDataSetter {

    /**
     * Shared by every instance and handed to the FragmentRoot constructor.
     */
    static final private Logger LOGGER = Logger.getLogger(MyPaoDanFgt.class);

    /**
     * Optional observer; when set, it gets onSubPageFinished after a successful cancel or a
     * successful publish.
     */
    BidListener bidListener;

    /**
     * Bound in setupViews to one of two layout views, chosen by the mobile flag, so the region
     * field matches whichever server row is visible.
     */
    SuperAutoComplete roleRegionView;
    /**
     * Looked up lazily the first time updateRequireHint runs.
     */
    private TextView requireHintsView;
    /**
     * Created and bound only in mode 0, where it fills the region and server inputs from a server
     * list.
     */
    private AutoCompleteBinder sellerBinder;
    /**
     * Looked up lazily the first time updateContentHint runs.
     */
    private TextView contentHintsView;
    /**
     * Drop-down of extra-deposit tiers; list position 0 is a placeholder, so position n maps to
     * tier index n - 1.
     */
    SuperAutoComplete extraDepositView;


    /**
     * Platform selector; publish reads its text only when mobile is true, and validate requires it
     * only then.
     */
    SuperAutoComplete gameOsView;
    /**
     * Tracks whether the password field was edited; publish encrypts and sends the password only
     * when it changed, and validate requires it only in that case.
     */
    EditTextPrefixHelper passwordHelper;

    /**
     * Receives dates from dateListener when pickTarget equals pickExpire.
     */
    private TextView expireTimeView;
    /**
     * Receives dates from dateListener when pickTarget equals pickEnd; shown only for listing-type
     * orders.
     */
    private TextView endTimeView;

    /**
     * Decides whether range data is loaded, which range class is built, and which game's role and
     * server list are used.
     */
    String gameCode = "";
    String category = "";
    /**
     * Derived from gameCode in setGameCode; it switches between the mobile and non-mobile region
     * and server views in every place they are read or written.
     */
    boolean mobile = false;
    View rootView;

    /**
     * Limits used by validate and applyHints; set either by setTitleSpec or by applyThreshold from
     * rangeData and titleSpec.
     */
    PaoDanItemsBase.PaoDanThreshold threshold;
    /**
     * Filled only by loadRangeData; it stays null if that request fails or fails to parse, which
     * hides the extra-deposit row and stops openTitleDialog.
     */
    PaoDanRangeBase rangeData;

    /**
     * After a new order is published successfully, the submitted copy replaces this object, so
     * later actions work on the new order.
     */
    PaoDanOrderInfo orderInfo = null;       // 跑单详情或者副本(用于新增或者修改)
    OrderInfo order = null;                 // 订单(用于代练上架)

    /**
     * Filled from the detail's extInfo or by setTitleSpec; it drives the threshold lookup and the
     * ext JSON sent with the order.
     */
    PaoDanTitleCreateFrag.TitleSpec titleSpec = null;
    /**
     * The chosen extra-deposit tier. Its extraFee and extraDeposit are added to price and deposit
     * on submit, and subtracted again when an existing order fills the form.
     */
    DepositList.DepositTier depositTier = null;
    /**
     * Set by setTitleSpec and cleared in onRefresh, where the stored title is then copied to the
     * title view.
     */
    boolean pendingTitle = false;
    /**
     * Tier index last passed to selectExtraDeposit; -1 means no tier.
     */
    int selectedIndex = -1;

    /**
     * onActivityResult also moves mode 0 to 1 after a payment that did not finish the order, so
     * the reloaded detail is shown for modification.
     */
    int mode = 0;                   // 0 新增跑单 1 跑单修改/取消 2 代练上架
    /**
     * Count of outstanding loads; setupAll runs only when onLoadFinished brings it back to zero.
     */
    private int pendingLoads = 0;

    public MyPaoDanFgt() {
        super(LOGGER);
    }

    /**
     * Sets the game code and derives the mobile flag from it; it must run before the view is
     * created, because loadData and setupViews read both fields.
     */
    public void setGameCode(String code) {
        gameCode = code;
        mobile = GameConfig.isMobileGame(code);
    }

    /**
     * Supplies an order to edit; loadData sees the non-null orderInfo and fetches its detail
     * before the views are built.
     */
    public void setOrderInfo(PaoDanOrderInfo info, int mode) {
        orderInfo = info;
        this.mode = mode;
    }

    /**
     * Used for listing an existing order; the game code and category come from the order itself,
     * so the order must not be null.
     */
    public void setOrder(OrderInfo order, int mode) {
        this.order = order;
        setGameCode(order.game);
        category = "" + order.spareInt;
        this.mode = mode;
    }


    /**
     * Inflates the layout first, because loadData may call setupAll synchronously and setupViews
     * looks up every view through rootView.
     */
    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dan_info_fgt, container, false);
        initTitleBar();
        loadData();
        return rootView;
    }

    /**
     * The threshold is applied before the views are set up, because setupViews ends in applyHints,
     * which reads threshold.
     */
    private void setupAll() {
        this.applyThreshold(); //  应用价格限制
        setupViews();
    }

    /**
     * Both flags are counted before either request is sent, so the first callback cannot bring
     * pendingLoads to zero while the other request is still out. With both loads needed, the
     * counter goes to 2, the first callback takes it to 1, and the second takes it to 0 and calls
     * setupAll. The method always returns true.
     */
    protected boolean loadData() {
        // 按需加载限价数据和单子详情，全部完成后再设置视图
        boolean needRangeData = (gameCode.equals("") || gameCode.equals("glory"));
        // Detail is fetched when editing a run order or listing an order; a brand-new order needs
        // no detail.
        boolean needDetailData = (order != null || orderInfo != null);

        if (needRangeData)
            ++this.pendingLoads;
        if (needDetailData) {
            ++this.pendingLoads;
        }

        if (this.pendingLoads == 0) {
            setupAll();
        } else {
            this.showLoading(true, false);

            if (needRangeData) {
                this.loadRangeData();
            }

            if (needDetailData) {
                this.loadDetail();
            }
        }
        return true;
    }

    /**
     * Called once by each load callback, whether it succeeded or not; the last one hides the
     * loading state and builds the views.
     */
    private void onLoadFinished() {
        --this.pendingLoads;

        if (this.pendingLoads == 0) {
            this.showLoading(false, false);
            setupAll();
        }
    }

    /**
     * Fetches price ranges from a URL built by the game entry. A failed request or bad JSON leaves
     * rangeData null, but onLoadFinished is still called so the page does not stay on the loading
     * state.
     */
    private void loadRangeData() {
        String strUrl = GameApp.getLiveRoomManager(null).findGame(gameCode).buildPaodanUrl();
        NetRequest request = new NetRequest(strUrl, true, 0);
        request.setListener(new CallbackListener() {
            @Override
            public boolean isActive() {
                return MyPaoDanFgt.this.isActive();
            }

            @Override
            public void onCallback(Object sender, String responseContent, boolean success) {
                if (success) {
                    try {
                        JSONObject jsonParser = new JSONObject(responseContent);

                        // The range subclass is chosen by game code, and parseRanges fills
                        // whichever instance was created.
                        if (gameCode.equals("")) {
                            rangeData = new PaoDanRangeBase();
                        } else if (gameCode.equals("glory")) {
                            rangeData = new GloryPaoDan();
                        }

                        if (rangeData != null) {
                            PaoDanRangeBase.parseRanges(rangeData, jsonParser);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                onLoadFinished();
            }
        });
        request.send();
    }

    /**
     * Posts the game code together with either the order number or the run order number. On a
     * success response it parses into the existing orderInfo, or into a new one, and then extracts
     * the title spec and deposit tier. onActivityResult also calls it after raising pendingLoads,
     * so setupAll runs again on completion.
     */
    private void loadDetail() {
        String url = String.format("%s/mall/index.php/Paojiedan/get_my_paodan_detail", ApiClient.httpsBaseUrl);
        NetRequest request = new NetRequest(url, true, 1);
        request.addParam("game", gameCode);

        if (order != null) {
            request.addParam("orderno", order.orderNo);
        }

        if (orderInfo != null) {
            request.addParam("", orderInfo.pjNo);
        }

        request.setListener(new CallbackListener() {
            @Override
            public boolean isActive() {
                return MyPaoDanFgt.this.isActive();
            }

            @Override
            public void onCallback(Object sender, String responseContent, boolean success) {
                try {
                    JSONObject jsonParser = new JSONObject(responseContent);

                    if (ResponseUtil.isSuccess(jsonParser, responseContent)) {
                        // Reached when only an order was supplied (listing mode); parseFromJson
                        // then fills a fresh object.
                        if (orderInfo == null) {
                            orderInfo = new PaoDanOrderInfo();
                        }

                        PaoDanOrderInfo.parseFromJson(orderInfo, jsonParser);
                        applyTitleAndDeposit(orderInfo);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                onLoadFinished();
            }
        });
        request.send();
    }

    /** 设置标题以及对应预存金额 */
    private void applyTitleAndDeposit(PaoDanOrderInfo order) {
        if (order.extInfo != null) {
            titleSpec = new PaoDanTitleCreateFrag.TitleSpec();
            titleSpec.bfType = order.extInfo.getOrDefault("bf_type", "0").equals("0") ? 0 : 1;
            titleSpec.startName = order.extInfo.getOrDefault("", "");
            titleSpec.targetName = order.extInfo.getOrDefault("", "");
            titleSpec.title = order.title;

            int extraDeposit = MoneyUtil.toInt(order.extInfo.getOrDefault("buy_extra_deposit", ""));
            if (extraDeposit > 0) {
                depositTier = new DepositList.DepositTier();
                depositTier.extraDeposit = extraDeposit;
                depositTier.minAmount = MoneyUtil.toInt(order.extInfo.getOrDefault("min_buy_amount", ""));
                depositTier.extraFee = MoneyUtil.toFloat(order.extInfo.getOrDefault("add_extra_fee", ""));
            }
        }
    }

    /**
     * Builds the ext JSON that applyTitleAndDeposit reads back, using the same keys, so a saved
     * order round-trips its title type and tier. It returns an empty string when neither titleSpec
     * nor depositTier is set, and publish then skips setExtJson.
     */
    private String buildExtParams() {
        ParamList params = new ParamList();

        if (titleSpec != null) {
            params.addParam("bf_type", "" + titleSpec.bfType);
            params.addParam("", "" + titleSpec.startName);
            params.addParam("", "" + titleSpec.targetName);
        }

        if (depositTier != null) {
            params.addParam("buy_extra_deposit", "" + depositTier.extraDeposit);
            params.addParam("min_buy_amount", "" + depositTier.minAmount);
            params.addParam("add_extra_fee", "" + MoneyUtil.formatMoney(depositTier.extraFee, false));
        }

        return (params.size() == 0) ? "" : JsonUtil.toJson(params);
    }

    /**
     * On state 0, focus moves to a placeholder view so no input is focused. Then a title delivered
     * through setTitleSpec is copied to the title view, but only if it is non-empty.
     */
    @Override
    public void onRefresh(int state) {
        this.initTitleBar();

        if (state == 0) {
            View viewFocus = rootView.findViewById(R.id.no_focus);
            viewFocus.requestFocus();

            if (this.pendingTitle) {
                this.pendingTitle = false;
                if (titleSpec != null) {
                    if (titleSpec.title.length() > 0) {
                        ((TextView)rootView.findViewById(R.id.dan_title)).setText(titleSpec.title);
                    }
                }
            }
        }
    }

    /**
     * The title bar text depends on mode; the right-hand control is always hidden.
     */
    void initTitleBar() {
        TitleBar titlebar = new TitleBar(this.getActivity());

        titlebar.showBackButton();
        if (mode == 2) {
            titlebar.setTitle("");
        }
        else if(mode == 0){
            titlebar.setTitle("");
        }
        else if(mode == 1){
            titlebar.setTitle("");
        } else if (mode == 1) {
            titlebar.setTitle("");
        }

        titlebar.setRightVisible(false);
    }

    ///////////////////////////////////// 视图设置相关 //////////////////////////////////////////

    /** 到期日只能在今天之后 */
    private boolean isBeforeExpiry(String date) {
        String date2 = DateUtil.formatDate("", "yyyy-MM-dd 23:59:59", 0);
        return DateUtil.compareDate(date, date2) >= 0;
    }

    /**
     * Expects a 1-based month; dateListener adds 1 because DatePicker reports months from 0.
     */
    private String formatDate(int year, int month, int dayOfMonth) {
        return String.format("", year, month, dayOfMonth);
    }

    /**
     * One listener serves both date views, so each click handler must set pickTarget before
     * opening its dialog, or the date lands in the wrong view.
     */
    DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            if (!isBeforeExpiry(formatDate(year, month + 1, dayOfMonth))) {
                ToastUtil.show(getActivity(), "");
            }
            else {
                String date = formatDate(year, month + 1, dayOfMonth);
                if (pickTarget == pickEnd) {
                    endTimeView.setText(date);
                } else {
                    expireTimeView.setText(date);
                }
            }
        } // onDateSet end
    };

    /**
     * Gives the expiry field a default value, which fillOrder overwrites with the stored expiry of
     * an existing order.
     */
    private void initExpireTime() {
        String timeStr = DateUtil.formatDate("", "yyyy-MM-dd 23:59:59", 2);
        this.expireTimeView.setText(timeStr);
    }

    /**
     * Uses the order's own end date when one exists, and otherwise falls back to the same default
     * as the expiry field.
     */
    private void initEndTime() {
        String time = (order != null && order.ddEndDate.length() > 0) ? DateUtil.formatDate(order.ddEndDate, "yyyy-MM-dd 23:59:59", 0)
                : DateUtil.formatDate("", "yyyy-MM-dd 23:59:59", 2);
        this.endTimeView.setText(time);
    }

    /**
     * Converts the order into a run order with sourceType 1. fillOrder and publish treat that as
     * listing type, locking the role fields and showing the end date instead of the completion
     * time.
     */
    private void buildOrderInfo() {
        if (order != null) {
            orderInfo = new PaoDanOrderInfo();
            orderInfo.orderNo = order.orderNo;
            orderInfo.category = "" + order.spareInt;
            orderInfo.sourceType = 1;
            orderInfo.title= order.title;
            orderInfo.game= order.game;
            orderInfo.buyerRole = order.buyer.role;
            orderInfo.buyerServer = order.buyer.server;
            orderInfo.buyerRegion = order.buyer.region;
            orderInfo.finish = order.finish;
            orderInfo.endTime = order.ddEndDate;
        }
    }

    private void setupViews() {
        View viewFocus = rootView.findViewById(R.id.no_focus);
        viewFocus.requestFocus();

        // The region view is chosen before the region rows are shown or hidden, so prefill and
        // fillOrder write into the visible one.
        roleRegionView = (SuperAutoComplete) rootView.findViewById(!mobile ? R.id.role_game_region : R.id.mobile_role_game_region);
        gameOsView = (SuperAutoComplete) rootView.findViewById(R.id.game_os);
        String[] os = new String[]{"","", };
        gameOsView.clearKeyListener();
        gameOsView.setStringItems(os, null);

        rootView.findViewById(R.id.server_region_ll).setVisibility(!mobile ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.mobile_server_region_ll).setVisibility(!mobile ? View.GONE : View.VISIBLE);

        // In mode 1 with no detail (the load failed), the page stops here; the title row, date
        // pickers, buttons and the rest are left unwired.
        if (mode == 1 && orderInfo == null) {
            ToastUtil.show(this.getActivity(), "");
            return;
        }

        rootView.findViewById(R.id.dan_title_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTitleDialog();
            }
        });

        // The panel's expanded state is the gold setting: fillOrder sets it from useJinbi and
        // publish reads it back.
        LinearLayout useGameGoldLL = (LinearLayout) rootView.findViewById(R.id.use_game_gold_setting_ll);
        goldPanel = new ExpandablePanel();
        goldPanel.setup(useGameGoldLL, useGameGoldLL, null);

        // 胜场设置
        if (gameCode.equals("")) {
            rootView.findViewById(R.id.buy_user_lol_wins_point_ll).setVisibility(View.VISIBLE);
        }

        // The click handler opens the picker on the field's current date, parsed by
        // DateUtil.parseCalendar, so the field must already hold a parsable date.
        this.expireTimeView = (TextView) rootView.findViewById(R.id.jiedan_exprie_time);
        this.expireTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickTarget = pickExpire;

                Calendar calendar = DateUtil.parseCalendar(expireTimeView.getText().toString());
                DatePickerDialog dialog = new DatePickerDialog(getActivity(), dateListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
                dialog.show();
            }
        });
        this.initExpireTime();

        this.endTimeView = (TextView) rootView.findViewById(R.id.order_end_time);
        this.endTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickTarget = pickEnd;

                Calendar calendar = DateUtil.parseCalendar(endTimeView.getText().toString());
                DatePickerDialog dialog = new DatePickerDialog(getActivity(), dateListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
                dialog.show();
            }
        });
        // Sets the default end date; it is overwritten by fillOrder for listing-type orders that
        // carry an end time.
        this.initEndTime();

        passwordHelper = new EditTextPrefixHelper();
        EditText passwordET = (EditText) rootView.findViewById(R.id.buy_user_game_password);
        passwordHelper.bindEditText(passwordET, null);
        passwordHelper.setHintText("");

        ((TextView)rootView.findViewById(R.id.deposit_ddsafe_des)).setText(DepositLabelConfig.getLabel(DepositLabelConfig.DEPOSIT_DDSAFE) + "");
        ((TextView)rootView.findViewById(R.id.deposit_complete_des)).setText(DepositLabelConfig.getLabel(DepositLabelConfig.DEPOSIT_COMPLETE) + "");

        // In mode 1, a state 0 order gets the label "修改单子并支付" (modify and pay). A locked order,
        // with state above 1, has publish disabled and the delete button left hidden; other orders
        // get the delete button.
        Button publishBtn = (Button) rootView.findViewById(R.id.publish_dan_btn);
        Button delBtn = (Button) rootView.findViewById(R.id.del_dan_btn);

        if (mode == 1 && orderInfo != null) {
            if (orderInfo.state == 0) {
                publishBtn.setText("修改单子并支付");
            } else {
                publishBtn.setText("");
            }

            if (isLocked(orderInfo)) {
                publishBtn.setEnabled(false);
            }
            else {
                delBtn.setVisibility(View.VISIBLE);
            }
        }
        publishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                publish();
            }
        });

        // Cancelling is offered only for orders with state 0 or 1. On success, non-listing orders
        // with a non-zero state get the message that the payment moved to the withdrawable
        // balance, and other orders get a different toast. The observer is then notified and the
        // page closes. On failure the server's text is shown, or a fallback when it is empty.
        delBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (orderInfo.state <= 1) {
                    PaoDanOrderInfo.showCancelDialog(getContext(), rootView, orderInfo.pjNo, new ApiClient.ResultCallback() {
                        @Override
                        public void onResult(int code, String content) {
                            if (code == ApiClient.ResultCallback.CODE_SUCCESS) {
                                if ((orderInfo.sourceType != 1) && (orderInfo.state != 0)) {
                                    ToastUtil.show(getActivity(), "撤单成功，支付款，已转入可提现余额");
                                } else {
                                    ToastUtil.show(getActivity(), "");
                                }

                                if (bidListener != null) {
                                    bidListener.onSubPageFinished(MyPaoDanFgt.class);
                                }

                                if (getActivity() != null) {
                                    getActivity().onBackPressed();
                                }
                            } else {
                                if (content == null || content.length() == 0) {
                                    content = "";
                                }
                                ToastUtil.show(getActivity(), content);
                            }
                        }
                    });
                }
            }
        });

        // A brand-new order with nothing to edit is prefilled from the account's selected role for
        // this game; each part is copied only if it is non-empty.
        if (orderInfo == null && order == null) {
            RoleInfo.RoleDetail role = GameApp.getAccountManager(null).getSelectedRole(gameCode, 0);

            if (role != null) {
                if (role.region != null && role.region.length() > 0) {
                    roleRegionView.setText(role.region);
                }

                if (role.server != null && role.server.length() > 0) {
                    if (!mobile) {
                        SuperAutoComplete roleServerView = (SuperAutoComplete) rootView.findViewById(R.id.role_game_server);
                        roleServerView.setText(role.server);
                    } else {
                        TextView serverView = (TextView) rootView.findViewById(R.id.mobile_role_game_server);
                        serverView.setText(role.server);
                    }
                }

                if (role.role != null && role.role.length() > 0) {
                    TextView roleView = (TextView) rootView.findViewById(R.id.role_game_role);
                    roleView.setText(role.role);
                }
            }
        }

        ((TextView) rootView.findViewById(R.id.dailian_need_time_et)).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.order_end_time_ll).setVisibility(View.GONE);

        // setupExtraDeposit must run before fillOrder, because fillOrder may call
        // selectDepositTier, which selects items in this drop-down.
        extraDepositView = (SuperAutoComplete) rootView.findViewById(R.id.extra_deposit_et);
        this.setupExtraDeposit();

        // An order loaded through detail takes the first branch even in listing mode;
        // buildOrderInfo is only the fallback when no detail was parsed.
        if (orderInfo != null) {
            fillOrder(orderInfo);
        } else if (order != null && mode == 2) {
            buildOrderInfo();
            fillOrder(orderInfo);
        }

        // 设置提示文字
        if (mode == 0) {
            if (this.sellerBinder == null) {
                this.sellerBinder = new AutoCompleteBinder();
            }

            this.bindSellerOptions();

            ((EditDelCtrl) rootView.findViewById(R.id.dan_content)).addTextWatcher(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                @Override
                public void afterTextChanged(Editable editable) {
                    updateContentHint(editable.toString().length());
                }
            });

            ((EditDelCtrl) rootView.findViewById(R.id.dan_require)).addTextWatcher(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                @Override
                public void afterTextChanged(Editable editable) {
                    updateRequireHint(editable.toString().length());
                }
            });
        }

        // Runs last, so hints reflect whatever threshold setupAll computed.
        applyHints();
    }

    /**
     * Hides the tier row when listing an order or when rangeData offers no tiers. Otherwise it
     * fills the drop-down with a placeholder followed by one entry per tier, so list position 0
     * maps to index -1 and clears the tier, while position 2 selects tier index 1.
     */
    private void setupExtraDeposit() {
        if (order != null) {
            rootView.findViewById(R.id.extra_deposit_ll).setVisibility(View.GONE);
        }
        else {
            rootView.findViewById(R.id.extra_deposit_ll).setVisibility(View.VISIBLE);
        }

        rootView.findViewById(R.id.extra_deposit_des).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NoticePopupWnd.show(getActivity(), rootView, "", "支付额外的报酬给打手，如果打手未完成任务，则您将获得额外的赔偿金" , "");
            }
        });

        this.extraDepositView.clearKeyListener();
        DepositList depositItems = (rangeData != null) ? this.rangeData.getExtraDepositItems() : null;
        int count = (depositItems != null) ? depositItems.getDepositCount() : 0;

        if (count == 0) {
            rootView.findViewById(R.id.extra_deposit_ll).setVisibility(View.GONE);
        }
        else {
            this.extraDepositView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int index, long l) {
                    // Converts the list position into a tier index by removing the placeholder
                    // offset.
                    MyPaoDanFgt.this.selectExtraDeposit(index - 1);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            ArrayList<String> options = new ArrayList<String>();
            options.add("");
            for (int i = 0; i < count; ++i) {
                DepositList.DepositTier item = depositItems.getDeposit(i);
                options.add(String.format("", MoneyUtil.formatMoney(item.extraDeposit, false)));
            }
            this.extraDepositView.setListItems(options, null);
        }
    }

    /**
     * Returns null for -1 or any index outside the tier list, including when rangeData is null.
     */
    private DepositList.DepositTier getDepositTier(int index) {
        DepositList depositItems = (rangeData != null) ? this.rangeData.getExtraDepositItems() : null;
        int count = (depositItems != null) ? depositItems.getDepositCount() : 0;

        if (index >= 0 && index < count) {
            return depositItems.getDeposit(index);
        }

        return null;
    }

    /**
     * Index -1 clears the tier and hides the hint; INVISIBLE keeps the hint's space in the layout.
     * A valid index stores the tier and shows "抛单价格至少为…元, 需要支付…元" (minimum order price and fee to
     * pay) built from that tier. The drop-down is moved to index + 1 to stay in step with the
     * placeholder offset.
     */
    public void selectExtraDeposit(int index) {
        if (index == -1) {
            this.depositTier = null;
        }
        this.selectedIndex = index;
        this.extraDepositView.selectItem(index + 1);

        String text = "";
        DepositList.DepositTier depositTier = getDepositTier(index);

        if (depositTier != null) {
            text = String.format("抛单价格至少为%d元, 需要支付%s元", depositTier.minAmount, MoneyUtil.formatMoney(depositTier.extraFee, false));
            this.depositTier = depositTier;
        }

        if (text.length() == 0) {
            rootView.findViewById(R.id.extra_deposit_hint_ll).setVisibility(View.INVISIBLE);
        }
        else {
            rootView.findViewById(R.id.extra_deposit_hint_ll).setVisibility(View.VISIBLE);
            ((TextView)rootView.findViewById(R.id.extra_deposit_hint)).setText(text);
        }
    }

    /**
     * Finds the tier that matches a saved order on deposit amount, minimum amount and fee. The fee
     * is compared after converting both floats with MoneyUtil.toCents instead of using float
     * equality. If nothing matches, such as when the tier list no longer has that tier, the
     * selection stays as it was and false is returned.
     */
    public boolean selectDepositTier(float price, int minAmount, int depositAmount) {
        boolean finded = false;
        DepositList depositItems = (rangeData != null) ? this.rangeData.getExtraDepositItems() : null;
        int count = (depositItems != null) ? depositItems.getDepositCount() : 0;

        for (int i = 0; i < count; ++i) {
            DepositList.DepositTier item = depositItems.getDeposit(i);

            if (item.extraDeposit == depositAmount && item.minAmount == minAmount && MoneyUtil.toCents(price) == MoneyUtil.toCents(item.extraFee)) {
                finded = true;
                this.selectExtraDeposit(i);
                break;
            }
        }

        return finded;
    }

    /**
     * Copies an existing run order into the form. A locked order (state above 1) disables every
     * editable field. A listing-type order (sourceType 1) also disables the title, region, server
     * and role fields, and shows the order number instead of the account fields.
     */
    void fillOrder(PaoDanOrderInfo orderInfo) {
        if (orderInfo == null)
            return;

        // 设置相关状态数据
        boolean isDailianType = orderInfo.sourceType == 1;
        boolean lockStatus = isLocked(orderInfo);
        boolean secondHandle = (mode == 1);

        if (orderInfo.expireDate.length() > 0) {
            expireTimeView.setText(DateUtil.formatDate(orderInfo.expireDate, "yyyy-MM-dd 23:59:59", 0));
        }

        expireTimeView.setEnabled(!lockStatus);
        ((TextView) rootView.findViewById(R.id.dan_title)).setText(orderInfo.title);

        if (isDailianType || lockStatus) {
            rootView.findViewById(R.id.dan_title_ll).setEnabled(false);
        }

        if (orderInfo.gameOs.length() > 0) {
            gameOsView.setText(orderInfo.gameOs);
        }
        roleRegionView.setText(orderInfo.buyerRegion);

        roleRegionView.setEnabled(lockStatus ? false : !isDailianType);

        if (mobile) {
            TextView serverView = (TextView) rootView.findViewById(R.id.mobile_role_game_server);
            serverView.setText(orderInfo.buyerServer);
        } else {
            SuperAutoComplete roleServerView = (SuperAutoComplete) rootView.findViewById(R.id.role_game_server);
            roleServerView.setText(orderInfo.buyerServer);
            roleServerView.setEnabled(lockStatus ? false : !isDailianType);
        }

        TextView roleView = (TextView) rootView.findViewById(R.id.role_game_role);
        roleView.setText(orderInfo.buyerRole);
        roleView.setEnabled(lockStatus ? false : !isDailianType);

        if (lockStatus || isDailianType) {
            rootView.findViewById(R.id.order_no_ll).setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.order_no)).setText(orderInfo.orderNo);
        }

        if (isDailianType && order != null) {
            rootView.findViewById(R.id.dailian_ori_price_ll).setVisibility(View.VISIBLE);
            TextView priceET = (TextView) rootView.findViewById(R.id.dailian_ori_price);
            priceET.setText(MoneyUtil.formatMoney(order.price, false));
        }

        // In modify mode the stored price already contains the tier fee, so the fee is subtracted
        // for display. A stored 105 with a fee of 5 shows 100, and publish adds the 5 back to
        // submit 105.
        if (secondHandle) {
            TextView priceET = (TextView) rootView.findViewById(R.id.dailian_price);
            float price = orderInfo.price;
            priceET.setText(MoneyUtil.formatMoney(this.depositTier != null ? price - this.depositTier.extraFee : price, false));

            // Only non-listing orders in a state other than 0 have their price frozen.
            if (!isDailianType && orderInfo.state != 0) {
                priceET.setEnabled(false);
            }
        }

        if (isDailianType) {
            rootView.findViewById(R.id.dailian_need_time_ll).setVisibility(View.GONE);
            rootView.findViewById(R.id.order_end_time_ll).setVisibility(View.VISIBLE);

            if (orderInfo.endTime.length() > 0) {
                endTimeView.setText(DateUtil.formatDate(orderInfo.endTime, "yyyy-MM-dd 23:59:59", 0));
            }
            endTimeView.setEnabled(!lockStatus);
        } else {
            rootView.findViewById(R.id.dailian_need_time_ll).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.order_end_time_ll).setVisibility(View.GONE);

            TextView needTimeET = (TextView) rootView.findViewById(R.id.dailian_need_time_et);
            needTimeET.setText(String.valueOf(orderInfo.finish));
            needTimeET.setEnabled(!lockStatus);
        }

        // 游戏账号信息
        TextView gameAccET = (TextView) rootView.findViewById(R.id.buy_user_game_acc);
        // The stored account is decrypted for display. The password itself is never shown: the
        // masked hint, together with passwordHelper's unchanged state, lets publish leave the old
        // password untouched.
        if (!isDailianType) {
            gameAccET.setText(CryptoUtil.decrypt(orderInfo.gameAccount));
            gameAccET.setEnabled(true);
            passwordHelper.setHintText("********");
        }
        else {
            rootView.findViewById(R.id.buyer_game_account_ll).setVisibility(View.GONE);
        }

        // 胜场设置
        if (gameCode.equals("")) {
            TextView winsView = (TextView) rootView.findViewById(R.id.buy_user_lol_wins_point);
            winsView.setText(orderInfo.buyerLolWinsPoint);
        }

        // 是否启用游戏金币相关
        goldPanel.setExpanded(orderInfo.useJinbi);

        // 预存金
        TextView ddsafeET = (TextView) rootView.findViewById(R.id.deposit_complete_et);
        ddsafeET.setText(MoneyUtil.formatMoney(orderInfo.depositComplete, false));
        ddsafeET.setEnabled(!lockStatus);

        // As with the price, the stored ddsafe deposit includes the tier's extra deposit. A stored
        // 120 with a tier deposit of 20 shows 100, which publish turns back into 120.
        TextView depositET = (TextView) rootView.findViewById(R.id.deposit_ddsafe_et);
        float totalDeposit = orderInfo.depositDdsafe;
        if (this.depositTier != null) {
            totalDeposit -= this.depositTier.extraDeposit;
        }
        depositET.setText(MoneyUtil.formatMoney(totalDeposit, false));
        depositET.setEnabled(!lockStatus);

        EditDelCtrl contentET = (EditDelCtrl) rootView.findViewById(R.id.dan_content);
        contentET.setText(orderInfo.content);
        contentET.setEnabled(false);
        contentET.setTextColor(Color.RED);
        contentET.setEnabled(!lockStatus);

        updateContentHint(orderInfo.content.length());

        EditDelCtrl requireET = (EditDelCtrl) rootView.findViewById(R.id.dan_require);
        requireET.setText(orderInfo.require);
        requireET.setEnabled(!lockStatus);
        requireET.setTextColor(Color.RED);

        updateRequireHint(orderInfo.require.length());

        // 扩展信息 检测预存金选项
        if (orderInfo.extInfo != null) {
            int extraDeposit = MoneyUtil.toInt(this.orderInfo.extInfo.getOrDefault("buy_extra_deposit", "0"));
            int minAmount = MoneyUtil.toInt(orderInfo.extInfo.getOrDefault("min_buy_amount", "0"));
            float extraFee = MoneyUtil.toFloat(orderInfo.extInfo.getOrDefault("add_extra_fee", "0"));

            if (extraDeposit > 0)
                this.selectDepositTier(extraFee, minAmount, extraDeposit);
        }
    }

    /**
     * Shows how many of the 300 allowed characters remain, clamped at zero; 120 typed characters
     * give 180, and 320 give 0.
     */
    private void updateContentHint(int size) {
        size = 300 - size;
        if (size < 0) {
            size = 0;
        }
        String strHintText = String.format("", size);
        if (this.contentHintsView == null) {
            this.contentHintsView = (TextView) rootView.findViewById(R.id.dan_content_hints);
        }
        this.contentHintsView.setText(strHintText);
    }

    /**
     * Same 300-character countdown as the content field, applied to the requirement field.
     */
    private void updateRequireHint(int size) {
        size = 300 - size;
        if (size < 0) {
            size = 0;
        }
        String strHintText = String.format("", size);
        if (this.requireHintsView == null) {
            this.requireHintsView = (TextView) rootView.findViewById(R.id.dan_require_hints);
        }
        this.requireHintsView.setText(strHintText);
    }

    /** 绑定区服选择 */
    private void bindSellerOptions() {
        this.sellerBinder.bindSource(new ServerListCallback() {
            @Override
            public boolean isActive() {
                return MyPaoDanFgt.this.isActive();
            }

            @Override
            public void onResult(Object sender, boolean success) {
                if (MyPaoDanFgt.this.isActive()) {
                    if (success) {
                        sellerBinder.bindViews(rootView, roleRegionView.getId(), R.id.role_game_server);
                    } else {
                        ToastUtil.show(getActivity(), "");
                    }
                }
            }
        }, gameCode);
    }

    /**
     * Created in setupViews, and read by fillOrder and publish, so both rely on setupViews having
     * passed the early return for a missing detail.
     */
    ExpandablePanel goldPanel;

    /**
     * A user who is not logged in is sent to login, and publish is called again only when login
     * returns the login result code. Accounts whose user info is missing or inactive are stopped
     * with the "temporary account cannot publish" message.
     */
    private void publish() {
        if (!GameApp.getLoginManager(null).isLoggedIn()) {
            setActivityResultListener(new ActivityResultListener() {
                @Override
                public boolean onActivityResult(int request, int result, Intent data) {
                    if (request == LoginActivity.REQUEST_CODE_LOGIN && result == LoginActivity.RESULT_LOGIN) {
                        publish();
                    }
                    return false;
                }
            });

            LoginActivity.startLogin(getActivity(), this);
            return;
        }

        UserInfo userInfo = GameApp.getAccountManager(null).getUserInfo();
        if (userInfo == null || !userInfo.isActive()) {
            ToastUtil.show(getActivity(), "您当前账号为临时帐号，不能发布单子!");
            return;
        }

        PaoDanOrderRequest request = new PaoDanOrderRequest(getActivity());

        // Form values go into a fresh object, so a failed validation leaves orderInfo as it was;
        // only mode 1 carries the existing run order number forward.
        PaoDanOrderInfo tempInfo = new PaoDanOrderInfo();
        if (mode == 1) {
            tempInfo.pjNo = orderInfo.pjNo;
        }
        tempInfo.orderNo = (this.orderInfo == null) ? "" : this.orderInfo.orderNo;
        tempInfo.game = gameCode;
        tempInfo.gameOs = mobile ? this.gameOsView.getText().toString() : "";
        tempInfo.category = category;

        // For a locked order, only the game-account fields below are read from the form; title,
        // price, deposits, dates and role stay at the new object's defaults.
        boolean lockStatus = isLocked(orderInfo);
        boolean isDailianType = (orderInfo != null && orderInfo.sourceType == 1);
        // The ext JSON, holding title type and tier, is attached only when a title spec exists.
        if (!lockStatus) {
            if (this.titleSpec != null) {
                String extParams = this.buildExtParams();
                if (extParams.length() > 0) {
                    request.setExtJson(extParams);
                }
            }

            tempInfo.title = ((TextView) rootView.findViewById(R.id.dan_title)).getText().toString();
            tempInfo.price = MoneyUtil.toFloat(((TextView) rootView.findViewById(R.id.dailian_price)).getText().toString());
            tempInfo.depositComplete = MoneyUtil.toFloat(((TextView) rootView.findViewById(R.id.deposit_complete_et)).getText().toString());
            tempInfo.depositDdsafe = MoneyUtil.toFloat(((TextView) rootView.findViewById(R.id.deposit_ddsafe_et)).getText().toString());
            tempInfo.content = ((EditDelCtrl) rootView.findViewById(R.id.dan_content)).getText().toString();
            tempInfo.require = ((EditDelCtrl) rootView.findViewById(R.id.dan_require)).getText().toString();
            tempInfo.expireDate = expireTimeView.getText().toString();

            if (!isDailianType) {
                tempInfo.buyerRegion = roleRegionView.getText().toString();
                if (!mobile) {
                    SuperAutoComplete roleServerView = (SuperAutoComplete) rootView.findViewById(R.id.role_game_server);
                    tempInfo.buyerServer =  roleServerView.getText().toString();
                } else {
                    TextView serverView = (TextView) rootView.findViewById(R.id.mobile_role_game_server);
                    tempInfo.buyerServer =  serverView.getText().toString();
                }
                tempInfo.buyerRole = ((TextView) rootView.findViewById(R.id.role_game_role)).getText().toString();
                tempInfo.finish = MoneyUtil.toInt(((TextView) rootView.findViewById(R.id.dailian_need_time_et)).getText().toString());
            }
            else {
                tempInfo.endTime = ((TextView) rootView.findViewById(R.id.order_end_time)).getText().toString();
            }
        }

        // The account is always re-encrypted from the field, while the password is encrypted only
        // when passwordHelper reports an edit.
        if (!isDailianType) {
            tempInfo.gameAccount = CryptoUtil.encrypt(((TextView) rootView.findViewById(R.id.buy_user_game_acc)).getText().toString());
            if (!passwordHelper.isUnchanged()) {
                tempInfo.gamePassword = CryptoUtil.encrypt(((TextView) rootView.findViewById(R.id.buy_user_game_password)).getText().toString());
            }
        }

        // Validation sees the price and deposit as the user typed them, and only afterwards is the
        // tier added. With a typed price of 100, a tier minimum of 50 and a fee of 5, validation
        // passes on 100 and 105 is submitted.
        if (this.validate(tempInfo)) {
            if (this.depositTier != null) {
                tempInfo.price += this.depositTier.extraFee;
                tempInfo.depositDdsafe += this.depositTier.extraDeposit;
            }

            if (gameCode.equals("")) {
                TextView winsView = (TextView) rootView.findViewById(R.id.buy_user_lol_wins_point);
                if (winsView.getText().length() > 0) {
                    tempInfo.buyerLolWinsPoint = winsView.getText().toString();
                }
            }
            tempInfo.useJinbi = goldPanel.isExpanded();

            request.setOrder(tempInfo);
            // On any result the button is enabled again. Op 0 (created) stores the returned run
            // order number, makes the submitted copy the current order and starts payment for the
            // full price. Op 1 (modified) pays again only for state 0 orders and otherwise closes
            // the page; any other op just closes the page.
            request.setListener(new PaoDanOrderRequest.OrderActionListener() {
                @Override
                public boolean isActive() {
                    return MyPaoDanFgt.this.isActive();
                }

                @Override
                public void onResult(int op, boolean success, String responseContent) {
                    Button publishBtn = (Button) rootView.findViewById(R.id.publish_dan_btn);
                    publishBtn.setEnabled(true);

                    JSONObject jsnParser = null;
                    if (!(success ? ResponseUtil.isSuccess(jsnParser, responseContent) : success)) {
                        String strError = ResponseUtil.getMessage(jsnParser, responseContent, "");
                        ToastUtil.show(getActivity(), strError);
                    } else {
                        if (bidListener != null) {
                            bidListener.onSubPageFinished(MyPaoDanFgt.class);
                        }

                        if (op == 0) {
                            tempInfo.pjNo = request.getOrderNo();
                            orderInfo = tempInfo;
                            pay(request.getOrderNo(), tempInfo.price);
                        } else if (op == 1) {
                            if (orderInfo.state == 0) {
                                pay(request.getOrderNo(), tempInfo.price);
                                return;
                            }
                            ToastUtil.show(getActivity(), "");
                            getActivity().onBackPressed();
                        } else {
                            ToastUtil.show(getActivity(), "");
                            getActivity().onBackPressed();
                        }
                    }
                }
            });

            // Disabled until onResult, so repeated taps cannot submit the same order twice.
            Button publishBtn = (Button) rootView.findViewById(R.id.publish_dan_btn);
            publishBtn.setEnabled(false);

            request.submit(mode);
        }
    }

    /**
     * Orders with state 2 or higher are locked; null, meaning a new order, is never locked.
     */
    private boolean isLocked(PaoDanOrderInfo orderInfo) {
        return (orderInfo != null && orderInfo.state > 1);
    }

    /**
     * Checks run in a fixed order, and the first failure shows one toast and stops. Price works in
     * cents. isSecondHandle is true for a current order of listing type; such orders need only an
     * end date, while others need region, server, role, platform when mobile, account, password
     * when edited, and a positive completion time. Threshold limits of zero mean no limit.
     */
    boolean validate(PaoDanOrderInfo orderInfo) {
        boolean errorDisplay = false;
        boolean isSecondHandle = (this.orderInfo != null && this.orderInfo.sourceType == 1);

        if (orderInfo.title.isEmpty()) {
            errorDisplay = true;
            ToastUtil.show(this.getActivity(), "标题不能为空");
        }
        else {
            int price = MoneyUtil.toCents(orderInfo.price);
            if (price <= 0) {
                errorDisplay = true;
                ToastUtil.show(this.getActivity(), "价格不能为0元");
            }
            else {
                if (!isSecondHandle) {
                    if (orderInfo.buyerRegion.equals("") || orderInfo.buyerServer.equals("") || orderInfo.buyerRole.equals("")) {
                        errorDisplay = true;
                        ToastUtil.show(this.getActivity(), "");
                        return !errorDisplay;
                    }

                    if (mobile && orderInfo.gameOs.equals("")) {
                        errorDisplay = true;
                        ToastUtil.show(this.getActivity(), "游戏平台不能为空");
                        return !errorDisplay;
                    }

                    if (orderInfo.gameAccount.isEmpty()) {
                        errorDisplay = true;
                        ToastUtil.show(this.getActivity(), "账号不能为空");
                        return !errorDisplay;
                    }

                    if (!this.passwordHelper.isUnchanged() && orderInfo.gamePassword.isEmpty()) {
                        errorDisplay = true;
                        ToastUtil.show(this.getActivity(), "密码不能为空");
                        return !errorDisplay;
                    }

                    if (orderInfo.finish <= 0) {
                        errorDisplay = true;
                        ToastUtil.show(this.getActivity(), "完成时间为空");
                        return !errorDisplay;
                    }
                }
                else {
                    if (orderInfo.endTime.isEmpty()) {
                        errorDisplay = true;
                        ToastUtil.show(this.getActivity(), "订单完成日期不能为空");
                        return !errorDisplay;
                    }
                }

                // Both deposits must be at least 1, and the expiry must not fall before the
                // reference date from DateUtil.formatDate.
                if (orderInfo.depositComplete < 1) {
                    errorDisplay = true;
                    ToastUtil.show(this.getActivity(), DepositLabelConfig.getLabel(DepositLabelConfig.DEPOSIT_COMPLETE) + "");
                }
                else if (orderInfo.depositDdsafe < 1) {
                    errorDisplay = true;
                    ToastUtil.show(this.getActivity(), DepositLabelConfig.getLabel(DepositLabelConfig.DEPOSIT_DDSAFE) + "");
                }
                else if (DateUtil.compareDate(orderInfo.expireDate, DateUtil.formatDate("", "yyyy-MM-dd 23:59:59", 0)) < 0) {
                    errorDisplay = true;
                    ToastUtil.show(this.getActivity(), "接单截止日期错误");
                }
                else if (threshold != null) {
                    String ddsafe = DepositLabelConfig.getLabel(DepositLabelConfig.DEPOSIT_DDSAFE);
                    String complete = DepositLabelConfig.getLabel(DepositLabelConfig.DEPOSIT_COMPLETE);

                    // The price threshold is converted to cents like the price, so a minimum of
                    // 30.5 becomes 3050 and a typed 30.49 fails.
                    int minPrice = MoneyUtil.toCents(threshold.minPrice);
                    if (minPrice > 0 && price < minPrice) {
                        errorDisplay = true;
                        ToastUtil.show(this.getActivity(), "抛单价格不能低于" + MoneyUtil.formatMoney(threshold.minPrice, false) + "");
                    }
                    else if (threshold.minFinish > 0 && orderInfo.finish < threshold.minFinish) {
                        errorDisplay = true;
                        ToastUtil.show(this.getActivity(), "代练时间不能少于" + threshold.minFinish + "");
                    }
                    else {
                        int depositComplete = MoneyUtil.toCents(orderInfo.depositComplete);
                        // Deposit thresholds are multiplied by 100 to compare against cents. A
                        // minimum of 50 becomes 5000, so a typed 49.5 (4950) fails; the maximum
                        // checks are skipped when the value truncates to 0.
                        if (threshold.minDepositComplete > 0 && (depositComplete < threshold.minDepositComplete * 100)) {
                            errorDisplay = true;
                            ToastUtil.show(this.getActivity(), "" + complete + "" + threshold.minDepositComplete + "");
                        }
                        else if ((int)threshold.maxDepositComplete > 0 && (depositComplete > threshold.maxDepositComplete * 100)) {
                            errorDisplay = true;
                            ToastUtil.show(this.getActivity(), "" + complete + "" + threshold.maxDepositComplete + "");
                        }
                        else {
                            int depositDdsafe = MoneyUtil.toCents(orderInfo.depositDdsafe);
                            if (threshold.minDepositDdsafe > 0 && depositDdsafe < threshold.minDepositDdsafe * 100) {
                                errorDisplay = true;
                                ToastUtil.show(this.getActivity(), "" + ddsafe + "" + threshold.minDepositDdsafe + "");
                            }
                            else if ((int)threshold.maxDepositDdsafe > 0 && depositDdsafe > threshold.maxDepositDdsafe * 100) {
                                errorDisplay = true;
                                ToastUtil.show(this.getActivity(), "" + ddsafe + "" + threshold.maxDepositDdsafe + "");
                            }
                        }
                    }
                }

                if (!errorDisplay) {
                    // The tier's minimum amount is also scaled to cents: a minimum of 50 with a
                    // typed price of 40.00 gives 4000 < 5000, and the tier is rejected.
                    if (this.depositTier != null && price < this.depositTier.minAmount * 100) {
                        errorDisplay = true;
                        ToastUtil.show(this.getActivity(), "额外账号保障金不满足最低消费要求");
                    }
                }
            }
        }

        return !errorDisplay;
    }

    /**
     * Pays for a run order by putting its number in the remark under the run-order pay mode. The
     * fragment is passed as the caller so the payment result comes back to onActivityResult.
     */
    void pay(String orderNo, float realPay) {
        PayOrder order = new PayOrder();
        order.remark = orderNo;
        order.payMode = PayOrder.PayMode.ENPayMode_PaoDan;
        order.amount = realPay;
        order.orderNo = "";
        ResponseUtil.startPayment(getActivity(), this, order);
    }

    /**
     * For request code 260, RESULT_PAO_DAN closes the page. Any other result switches a new order
     * into modify mode and reloads its detail; pendingLoads is raised first, so the reload's
     * onLoadFinished rebuilds the views through setupAll.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 260) {
            if (resultCode == PayGoodsFragment.RESULT_PAO_DAN) {
                getActivity().onBackPressed();
            }
            else {
                if (mode == 0) {
                    mode = 1;
                }
                ++this.pendingLoads;
                loadDetail();
            }
        }
    }

    public void setBidListener(BidListener listener) {
        bidListener = listener;
    }

    /**
     * Takes game code and category from the sale item; like setGameCode, it must run before the
     * view is created.
     */
    @Override
    public void setData(SaleItem itemData) {
        setGameCode(itemData.gameName);
        category = itemData.categoryName;
    }

    /**
     * Every game is accepted.
     */
    @Override
    public boolean isSupported(String gameName) {
        return true;
    }

    /**
     * Exposes this fragment only under the name "IGameDataSetter"; any other name returns null.
     */
    @Override
    public Object queryInterface(String name) {
        if (!name.equals("IGameDataSetter")) {
            return null;
        }

        return this;
    }

    /**
     * Stores the spec and threshold and refreshes the hints at once. The title text waits for
     * onRefresh through pendingTitle. Because applyHints reads rootView, this may only be called
     * after the view exists.
     */
    public void setTitleSpec(PaoDanTitleCreateFrag.TitleSpec titleSpec, PaoDanItemsBase.PaoDanThreshold threshold) {
        this.pendingTitle = true;
        this.titleSpec = titleSpec;
        this.threshold = threshold;
        this.applyHints();
    }

    /**
     * Hints are set only for limits that are positive after an int cast, so fractional parts are
     * dropped and a minimum of 0.5 gives no hint. When both a minimum and a maximum exist, they
     * are joined with "~", such as 10 and 200 giving "10~200" within the hint text.
     */
    private void applyHints() {
        TextView priceView = (TextView) rootView.findViewById(R.id.dailian_price);
        if (threshold != null && (int)threshold.minPrice > 0) {
            priceView.setHint("" + (int)threshold.minPrice + "");
        }

        TextView completeET = (TextView) rootView.findViewById(R.id.deposit_complete_et);
        if (threshold != null) {
            if ((int)threshold.minDepositComplete > 0) {
                if ((int)threshold.maxDepositComplete > 0) {
                    completeET.setHint("" + (int)threshold.minDepositComplete + "~" + (int)threshold.maxDepositComplete + "");
                }
                else {
                    completeET.setHint("" + (int)threshold.minDepositComplete + "");
                }
            }
            else if ((int)threshold.maxDepositComplete > 0){
                completeET.setHint("必填, 不要超过" + (int)threshold.maxDepositComplete + "");
            }
        }

        TextView ddsafeET = (TextView) rootView.findViewById(R.id.deposit_ddsafe_et);
        if (threshold != null) {
            if ((int)threshold.minDepositDdsafe > 0) {
                if ((int)threshold.maxDepositDdsafe > 0) {
                    ddsafeET.setHint("" + (int)threshold.minDepositDdsafe + "~" + (int)threshold.maxDepositDdsafe + "");
                }
                else {
                    ddsafeET.setHint("" + (int)threshold.minDepositDdsafe + "");
                }
            }
            else if ((int)threshold.maxDepositDdsafe > 0){
                ddsafeET.setHint("必填, 不要超过" + (int)threshold.maxDepositDdsafe + "");
            }
        }

        TextView needTimeView = (TextView) rootView.findViewById(R.id.dailian_need_time_et);
        needTimeView.setVisibility(View.VISIBLE);
        if (threshold != null && threshold.minFinish > 0) {
            needTimeView.setHint("" + threshold.minFinish + "");
        }
    }

    /**
     * Picks the threshold that matches the spec's type and start and target names; without both a
     * spec and range data, the threshold keeps its current value.
     */
    private void applyThreshold() {
        if (titleSpec != null && rangeData != null) {
            this.threshold = rangeData.findRange(titleSpec.bfType, titleSpec.startName, titleSpec.targetName);
        }
    }

    /**
     * Does nothing until range data has loaded; otherwise it opens the title page bound to this
     * fragment and the ranges, preset with the current spec.
     */
    private void openTitleDialog() {
        if (rangeData != null) {
            PaoDanTitleCreateFrag fgt = new PaoDanTitleCreateFrag();
            fgt.bindProviders(this, rangeData);
            if (titleSpec != null) {
                fgt.setPresetTitle(titleSpec);
            }
            FragmentNavigator.navigate(this, fgt, 0, false);
        }
    }

    /**
     * Values that pickTarget is compared against in dateListener; the expiry field is the default
     * target.
     */
    int pickExpire = 0;
    int pickEnd = 1;
    int pickTarget = pickExpire;
}
