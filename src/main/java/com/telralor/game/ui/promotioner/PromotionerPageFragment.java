/*
 * Promoter home page. It shows the user's avatar, nickname and promoter type, loads the promotion
 * income, and opens sub-pages for income transfer, income detail, buy code settings, the register
 * QR code and help. createView binds the user info and click handlers and then starts the income
 * request. As a BidListener it gets onSubPageFinished from sub-pages, which sets needsRefresh; the
 * next onRefresh for page index 0 clears the flag and reloads the income once. incomeData holds
 * the latest BalanceRequest, and that same object is handed to the transfer page.
 */
package com.telralor.game.ui.promotioner;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.cn.R;
import com.telralor.game.master.CallbackListener;
import com.telralor.game.master.balance.BalanceRequest;
import com.telralor.game.master.account2.UserInfo;
import com.telralor.game.master.mallitems.BidListener;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.common.NoticePopupWnd;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.main.help.HelpFragment;
import com.telralor.game.util.DeviceUtil;
import com.telralor.game.util.FragmentNavigator;
import com.telralor.game.util.MoneyUtil;

import org.apache.log4j.Logger;

public class PromotionerPageFragment extends FragmentRoot implements BidListener {

    /**
     * The logger is passed to the FragmentRoot constructor below.
     */
    private static final Logger LOG = Logger.getLogger(PromotionerPageFragment.class);

    public PromotionerPageFragment() {
        super(LOG);
    }

    private View rootView;

    ImageView avatarView;

    /**
     * Replaced on every loadIncome call. openIncomeTransfer passes whichever request is current,
     * even if its reply has not arrived yet.
     */
    BalanceRequest incomeData = null;
    /**
     * Set by onSubPageFinished and cleared by onRefresh, so several finished sub-pages still cause
     * only one reload.
     */
    boolean needsRefresh = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.promotionerpage_fragment, null);

        // This sets up and hides the shared title bar. It runs again on every page change
        // because the bar is shared with the pages opened from here.
        setupTitleBar();
        bindAvatar();
        bindClickListeners();
        loadIncome();
        return rootView;
    }

    @Override
    public void onRefresh(int pageindex) {
        setupTitleBar();

        // Only page 0 triggers the reload. If the refresh is for another page index, the flag
        // stays set until page 0 is refreshed.
        if (pageindex == 0 && needsRefresh) {
            needsRefresh = false;
            loadIncome();
        }
    }

    void setupTitleBar() {
        TitleBar titleBar = new TitleBar(this.getActivity());
        titleBar.setTitle("");
        titleBar.hideLeftIcon();
        titleBar.setRightVisible(false);

        titleBar.hideBar();
    }

    private void bindAvatar() {
        avatarView = (ImageView) rootView.findViewById(R.id.personal_login_avatar);
        // The avatar is looked up by its drawable resource name, taken from the headImage field of
        // the current user.
        int id = DeviceUtil.getResourceId(getActivity(), "drawable", GameApp.getAccountManager(getActivity()).getUserInfo().headImage);
        avatarView.setImageResource(id);
        // bindUserInfo is called from here, so the nickname and promoter type are filled in during
        // createView as well.
        bindUserInfo();
    }

    private void bindClickListeners() {
        View btnMenu = rootView.findViewById(R.id.back_btn_ll);
        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });


        rootView.findViewById(R.id.promotion_income_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openIncomeTransfer();
            }
        });

        rootView.findViewById(R.id.promotion_income_detail_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openIncomeDetail();
            }
        });

        rootView.findViewById(R.id.qrcode_buy_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBuySetting();
            }
        });

        rootView.findViewById(R.id.qrcode_register_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRegisterQr();
            }
        });

        rootView.findViewById(R.id.help_linearlayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openHelp();
            }
        });

        rootView.findViewById(R.id.promotion_income_hint_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup explains that the income shown has already had transfers to the
                // balance subtracted.
                NoticePopupWnd.show(getActivity(), rootView, "说明", "此处显示的收入已减去了转账到余额的金额", "");
            }
        });


    }

    private void openHelp() {
        HelpFragment fgt = new HelpFragment();
        fgt.setSource(3, "");
        fgt.setTitle("推广员帮助");
        FragmentNavigator.navigate(this, fgt, 0, false);
    }

    private void openIncomeTransfer() {
        PromotionIncomeTransferFgt f1 = new PromotionIncomeTransferFgt();
        // This fragment is passed in together with the current income request. It is expected to
        // be notified through onSubPageFinished when the transfer page finishes.
        f1.setAccount(this, this.incomeData);
        FragmentNavigator.navigate(this, f1, 0, false);
    }

    private void openIncomeDetail() {
        PromotionIncomeDetailFgt fgt = new PromotionIncomeDetailFgt();
        FragmentNavigator.navigate(this, fgt, 0, false);
    }

    private void openBuySetting() {
        PromotionBuySettingFrag fgt = new PromotionBuySettingFrag();
        FragmentNavigator.navigate(this, fgt, 0, false);
    }

    private void openRegisterQr() {
        final UserInfo u = GameApp.getAccountManager(null).getUserInfo();
        // The user's tgUuid becomes the tuiguang_id in the register QR payload.
        String tuiguangId = u.tgUuid;

        PromotionQRCodeCreatorFrag f1 = new PromotionQRCodeCreatorFrag();
        // The type and id are set before navigation because the QR code content is built when the
        // new page creates its view.
        f1.setTypeAndId(PromotionQRCodeCreatorFrag.TYPE_REGISTER, tuiguangId);
        FragmentNavigator.navigate(this, f1, 0, false);
    }

    private void bindUserInfo() {
        TextView tv = (TextView) rootView.findViewById(R.id.personal_nickname);
        UserInfo userInfo = GameApp.getAccountManager(getActivity()).getUserInfo();

        String uname = userInfo.getNickname();
        // An empty nickname shows a prompt to complete the personal info instead of a blank name.
        if (uname.isEmpty()) {
            tv.setText("亲完善个人信息");
        } else {
            tv.setText(uname);
        }

        TextView typetv = (TextView) rootView.findViewById(R.id.promotioner_type_name);
        // promoterType 2 shows the internet-cafe promoter label. Any other value shows the
        // ordinary promoter label.
        if (userInfo.promoterType == 2) {
            typetv.setText("网吧推广员");
        } else {
            // 1---normal, 2---网吧
            typetv.setText("普通推广员");
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // for loadIncome

    private void loadIncome() {
        // A new request object is created on each load, and the callback below reads its result
        // from that same object.
        incomeData = new BalanceRequest();
        // The loading indicator stays up until the callback hides it, and the callback hides it
        // whether or not the request succeeded.
        showLoading(true, false);

        incomeData.setListener(new CallbackListener() {
            @Override
            public boolean isActive() {
                // The listener reports this fragment's own isActive state to the request.
                return PromotionerPageFragment.this.isActive();
            }

            @Override
            public void onCallback(Object o, String retString, boolean success) {
                PromotionerPageFragment.this.showLoading(false, false);

                // The success flag is not checked. The "tg_income" value falls back to an empty
                // string, is formatted by MoneyUtil, and has the yuan suffix appended.
                String income = incomeData.getBalanceInfo().getOrDefault("tg_income", "");

                TextView tv = (TextView) rootView.findViewById(R.id.promotion_income_tv);
                tv.setText(MoneyUtil.formatMoneyText(income, false) + "元");
            }
        });
        incomeData.send();
    }

    @Override
    public void onSubPageFinished(Class<?> srcPageClass) {
        // Only records that a reload is needed. The actual reload happens in onRefresh for page 0.
        needsRefresh = true;
    }
}
