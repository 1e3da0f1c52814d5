/*
 * Lets the user add a bank card. The screen first fetches the supported banks, fills the form from
 * that list, and posts the entered card to the server. On creation the fragment sets its title and
 * requests the bank list; a successful response with status 1 and a non-empty items array fills
 * bankMap and bankNames. setupForm then uses those to fill the bank picker and pre-fill the holder
 * name. Only then does it wire the add button to submitBank. submitBank checks the inputs and maps
 * the chosen name back to a bank id. After a successful post it reloads the account's bank cards
 * before leaving, so the form only works once the bank list has loaded.
 */
package com.telralor.game.ui.user.balance;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.chongnengbase.ui.EditDelCtrl;
import com.telralor.game.cn.R;
import com.telralor.game.master.account2.BankCardManager;
import com.telralor.game.master.account2.UserInfo;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.SuperAutoComplete;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.params.ParamList;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddBankFgt extends FragmentRoot {

    View rootView;
    SuperAutoComplete bankNameInput;

    /**
     * One bank as read from an items entry of the bank list response.
     */
    class BankItem {
        public int bankId;
        public String bankCode;
        public String bankName;
        public String bankImg;
    }

    /** 银行列表 */
    HashMap<String, BankItem> bankMap = new HashMap<>();
    /**
     * Bank names in response order, used as the picker's items and its default choice; bankMap
     * keys the same names to their full entries.
     */
    String[] bankNames = null;

    @Override
    protected View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent.
        this.rootView = inflater.inflate(R.layout.bank_add_fgt, null);
        this.setupTitle();
        this.loadBankList();

        return rootView;
    }

    @Override
    public void onRefresh(int oldState) {
        this.setupTitle();
    }

    /**
     * 加载支持的银行列表
     */
    void loadBankList() {
        this.showLoading(true, false);
        String url = ApiClient.httpsBaseUrl + "/mall/index.php/bank/get_bank_list";
        GameApp.getApiClient(this.getActivity()).get2(url, null, null, true, new ApiClient.StringCallback() {
            @Override
            public void onSuccess(String responseData) {
                // The response is parsed only when hideLoading returns true.
                if (AddBankFgt.this.hideLoading() == false) return;
                parseBankList(responseData);
            }

            @Override
            public void onResult(int statusCode, String retMessage) {
                // A failed request only clears the loading state, so the form is never set up and
                // the add button stays without a listener.
                if (AddBankFgt.this.hideLoading() == false) return;
            }
        });
    }

    /**
     * 解析银行列表
     */
    void parseBankList(String responseData) {
        try {
            JSONObject jo = new JSONObject(responseData);
            int status = JsonUtil.getInt(jo, "status");
            // Any status other than 1 leaves the form unset.
            if (status != 1) return;

            JSONArray jArr = jo.getJSONArray("items");
            // org.json's getJSONArray throws JSONException when items is missing, which the catch
            // below handles.
            if (jArr != null && jArr.length() > 0) {
                int len = jArr.length();
                this.bankNames = new String[len];
                for (int i = 0; i < len; i++) {
                    JSONObject objItem = jArr.getJSONObject(i);
                    BankItem bankItem = new BankItem();
                    bankItem.bankId = JsonUtil.getInt(objItem, "bank_id");
                    bankItem.bankCode = JsonUtil.getString(objItem, "bank_code");
                    bankItem.bankName = JsonUtil.getString(objItem, "bank_name");
                    bankItem.bankImg = JsonUtil.getString(objItem, "bank_img");
                    // Keyed by display name so that the text in the picker can be turned back into
                    // a bank id; with duplicate names the later entry wins in the map, while the
                    // array keeps both.
                    this.bankMap.put(bankItem.bankName, bankItem);
                    this.bankNames[i] = bankItem.bankName;
                }
            }

            // Skipped when items is empty, in which case bankNames stays null and the form is
            // left unset.
            if (this.bankNames == null) return;
            this.setupForm();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 设置表单
     */
    void setupForm() {
        this.bankNameInput = (SuperAutoComplete) this.rootView.findViewById(R.id.bank_name);
        this.bankNameInput.setShowAllListAlways(true);
        this.bankNameInput.setStringItems(this.bankNames, null);
        // Preselects the first bank; the earlier return guarantees the array has at least one
        // entry here.
        this.bankNameInput.setText(this.bankNames[0]);

        UserInfo userInfo = GameApp.getAccountManager(this.getActivity()).getUserInfo();
        EditText edit = (EditText) this.rootView.findViewById(R.id.bank_personal_name);
        edit.setText(userInfo.realName);

        Button btn = (Button) this.rootView.findViewById(R.id.add_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitBank();
            }
        });

    }

    /**
     * 提交银行卡信息
     */
    void submitBank() {
        EditDelCtrl inputCtrl = (EditDelCtrl) this.rootView.findViewById(R.id.withdraw_bank_accid);
        String bankCardNo = inputCtrl.getText().toString();
        // Only the length is checked: a 13-character number is rejected and a 16-character one is
        // accepted, whatever the characters are.
        if (bankCardNo.isEmpty() || bankCardNo.length() < 14) {
            ToastUtil.show(getActivity(),"银行卡号不正确!");
            return;
        }
        EditText edit = (EditText) this.rootView.findViewById(R.id.bank_personal_name);
        String name = edit.getText().toString();

        inputCtrl = (EditDelCtrl) this.rootView.findViewById(R.id.bank_detail_address);
        String address = inputCtrl.getText().toString();
        if (address.isEmpty()) {
            // An empty address is sent as this placeholder text rather than left blank.
            address = "未填写";
        }

        String bankName = this.bankNameInput.getText().toString();
        // The picker text must match a listed bank name exactly; edited or partial text finds no
        // entry and triggers the choose-a-bank message.
        BankItem bankItem = this.bankMap.get(bankName);
        if (bankItem == null) {
            ToastUtil.show(getActivity(), "请选择银行!");
            return;
        }

        this.showLoading(true, false);
        String url = ApiClient.httpsBaseUrl + "/mall/index.php/bank/add_user_bank";
        ParamList paramList = new ParamList();

        paramList.addParam("bank_id", String.valueOf(bankItem.bankId));
        paramList.addParam("real_name", name);
        paramList.addParam("card_no", bankCardNo);
        paramList.addParam("address", address);
        GameApp.getApiClient(this.getActivity()).post2(url, paramList, true, new ApiClient.ResultCallback() {
            @Override
            public void onResult(int statusCode, String retMessage) {
                if (AddBankFgt.this.hideLoading() == false) return;

                // On failure the server's message is shown and the user stays on the form.
                if (statusCode != ApiClient.ResultCallback.CODE_SUCCESS) {
                    ToastUtil.show(getActivity(), retMessage);
                } else {
                    // The account's bank-card list is reloaded before leaving, so the previous
                    // screen sees the new card; the toast and back navigation run whether or not
                    // that reload succeeded.
                    GameApp.getAccountManager(AddBankFgt.this.getActivity()).requestBankCards(true, new BankCardManager.BankCardCallback() {
                        @Override
                        public void onComplete(boolean bLoaded) {
                            ToastUtil.show(AddBankFgt.this.getActivity(), "添加成功");
                            AddBankFgt.this.getActivity().onBackPressed();
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds a fresh TitleBar on each call; onRefresh calls this again to restore the title.
     */
    private void setupTitle() {
        TitleBar bar = new TitleBar(this.getActivity());
        bar.setTitle("添加银行");
        bar.showBackButton();
        bar.setRightVisible(false);
    }
}
