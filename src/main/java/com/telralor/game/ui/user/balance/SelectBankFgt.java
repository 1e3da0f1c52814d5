/*
 * Lists the user's bank cards and lets the user pick the preferred card, delete a card or open the
 * add-card screen. loadBanks asks the session for the cards. When loading succeeds and the
 * fragment is still active, showBankList builds the adapter and the click listeners over the list
 * returned by the BankCardManager. selectBank and deleteBank update the cards' selected flags,
 * selectedIndex and the session's personal bank together, and the adapter also writes
 * selectedIndex back while it binds rows. A tap selects a card and leaves the screen; a long press
 * opens a popup that offers the same selection or a delete.
 */
package com.telralor.game.ui.user.balance;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.CallbackListener;
import com.telralor.game.master.NetRequest;
import com.telralor.game.master.account2.AppSession;
import com.telralor.game.master.account2.BankCardManager;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.util.FragmentNavigator;
import com.telralor.game.util.ResponseUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class SelectBankFgt extends FragmentRoot {
    View rootView;

    /**
     * Filled from BankCardManager.getCards in showBankList and changed in place by deleteBank. It
     * stays null until the first successful load, which is why the adapter's getCount checks for
     * null.
     */
    ArrayList<BankCardManager.BankCard> banks;
    BankListAdapter adapter;
    /**
     * Position of the preferred card, or -1 for none. selectBank and deleteBank set it, and so
     * does bindItem whenever it binds a card whose selected flag is set.
     */
    int selectedIndex = -1;

    /**
     * Created on the first long press and reused afterwards; only its action listeners are rebound
     * on each press.
     */
    private PopupWindow popup = null; // 弹出窗
    private View popupView = null; // 窗口布局

    @Override
    protected View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.bank_manage_fgt, null);
        setupTitleBar();

        loadBanks();
        return rootView;
    }

    /**
     * The callback hides the loading indicator in every case, but it builds the list only when
     * loading succeeded and the fragment is still active.
     */
    void loadBanks() {
        showLoading(true, false);
        AppSession session = GameApp.getAccountManager(this.getActivity());
        session.requestBankCards(false, new BankCardManager.BankCardCallback() {
            @Override
            public void onComplete(boolean bLoadOK) {
                SelectBankFgt.this.showLoading(false, false);
                if (bLoadOK && SelectBankFgt.this.isActive()) {
                    SelectBankFgt.this.showBankList();
                }
            }
        });
    }

    void showBankList() {
        final Context ctx = SelectBankFgt.this.getActivity();
        AppSession session = GameApp.getAccountManager(ctx);
        BankCardManager bcm = session.getBankCardManager();
        // With no BankCardManager nothing here is wired, including the add-bank button; the title
        // bar's add icon still reaches openAddBank.
        if (bcm != null) {
            banks = bcm.getCards();
            // With zero cards the ListView gets no adapter or listeners, but the add-bank button
            // below is still wired.
            if (banks.size() > 0) {
                // 显示列表
                ListView bankList = (ListView) rootView.findViewById(R.id.bank_list);
                adapter = new BankListAdapter();
                bankList.setAdapter(adapter);
                bankList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        selectBank(view, position);
                    }
                });

                bankList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> adapterView, final View view, final int index, long l) {
                        // The popup and its handler for taps on the transparent area are built
                        // once, and later presses reuse them.
                        if (popup == null) {
                            popupView = View.inflate(getActivity(), R.layout.bank_listview_item_popwnd, null);
                            popup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
                            popup.setContentView(popupView);
                            popup.setOutsideTouchable(true);
                            View windowsRootView = popupView.findViewById(R.id.bankpopwnd);
                            // 点击透明区域, 隐藏popwindow
                            windowsRootView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (popup.isShowing()) {
                                        popup.dismiss();
                                    }
                                }
                            });
                        }
                        // These two listeners are replaced on every long press so that they
                        // capture the current row's view and index. Keeping the first press's
                        // listeners would act on the wrong card.
                        View setDefault = popupView.findViewById(R.id.bank_default);
                        setDefault.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (popup.isShowing()) {
                                    popup.dismiss();
                                }
                                selectBank(view, index);
                            }
                        });
                        View deleteBank = popupView.findViewById(R.id.bank_delete);
                        deleteBank.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (popup.isShowing()) {
                                    popup.dismiss();
                                }
                                deleteBank(index);
                            }
                        });
                        // Returning true consumes the long press, so the normal item click, which
                        // would select the card and leave the screen, does not also fire.
                        popup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
                        return true;
                    }
                });
            }

            // 设置添加银行监听
            Button next = (Button) rootView.findViewById(R.id.app_bank_btn);
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAddBank();
                }
            });
        }
    }

    void openAddBank() {
        FragmentNavigator.navigate(SelectBankFgt.this, new AddBankFgt(), 0, false);
    }

    private void selectBank(View v, int position) {
        // Tapping the card that is already preferred does nothing, and the screen is not left
        // either.
        if (selectedIndex != position) {
            AppSession session = GameApp.getAccountManager(this.getActivity());
            BankCardManager.BankCard item = banks.get(position);
            if (item != null) {
                item.selected = true;
                // 删除旧的首选
                if (selectedIndex != -1) {
                    BankCardManager.BankCard old = banks.get(selectedIndex);
                    if (old != null) {
                        old.selected = false;
                    }
                }
                selectedIndex = position;
                adapter.notifyDataSetChanged();
                // The choice is saved to the session by card key, and onBackPressed then closes
                // this screen, so making a selection ends the picker.
                session.setPersonalBank(item.getKey());
                getActivity().onBackPressed();
            }
        }
    }

    /**
     * Asks the server to delete the card at position, sending its user bank id, bank id and card
     * number. The local list changes only after a successful reply.
     */
    void deleteBank(final int position) {
        final BankCardManager.BankCard bcard = banks.get(position);
        if (bcard == null) {
            return;
        }
        showLoading(true, false);

        String url = ApiClient.httpsBaseUrl + "/mall/index.php/bank/del_user_bank";
        NetRequest request = new NetRequest(url, true, 1);
        request.addParam("user_bank_id", "" + bcard.userBankId);
        request.addParam("bank_id", "" + bcard.bankId);
        request.addParam("card_no", bcard.cardNo);
        request.execute(new CallbackListener() {

            @Override
            public boolean isActive() {
                return SelectBankFgt.this.isActive();
            }

            @Override
            public void onCallback(Object param, String content, boolean success) {
                SelectBankFgt.this.showLoading(false, false);
                // The reply is checked on the raw content without a parsed object. On failure the
                // card list is left as it was.
                if (ResponseUtil.isSuccess((JSONObject) null, content) == false) {
                    ResponseUtil.getMessage((JSONObject) null, content, "");
                    ToastUtil.show(SelectBankFgt.this.getActivity(), "");
                } else {
                    // If the deleted card was the preferred one, the first remaining card becomes
                    // preferred and is saved to the session, or the preference is cleared when no
                    // cards remain. Example: with cards A, B, C and B preferred at index 1,
                    // deleting index 1 leaves A, C and makes A preferred at index 0.
                    banks.remove(position);
                    if (selectedIndex == position) {
                        if (banks.size() > 0) {
                            selectedIndex = 0;
                            BankCardManager.BankCard selected = banks.get(0);
                            selected.selected = true;
                            AppSession session = GameApp.getAccountManager(SelectBankFgt.this.getActivity());
                            session.setPersonalBank(selected.getKey());
                        } else {
                            selectedIndex = -1;
                            AppSession session = GameApp.getAccountManager(SelectBankFgt.this.getActivity());
                            session.setPersonalBank((String) null);
                        }
                    }
                    // Redrawing the rows lets bindItem reset selectedIndex from the flags, which
                    // also updates it when a card before the preferred one was removed. Deleting
                    // index 0 while index 2 is preferred leaves the preferred card at index 1.
                    adapter.notifyDataSetChanged();
                    ToastUtil.show(SelectBankFgt.this.getActivity(), "", 1500);
                }
            }
        });
    }

    /**
     * Refreshing reloads the cards from the session, and showBankList then rebuilds the adapter
     * and listeners.
     */
    @Override
    public void onRefresh(int index) {
        setupTitleBar();
        loadBanks();
    }


    private void setupTitleBar() {
        TitleBar tb = new TitleBar(getActivity());
        tb.setTitle("");
        tb.showBackButton();
        tb.setRightVisible(false);

        // The add icon opens the same add-bank screen as the button in the layout.
        tb.setRightIcon(R.drawable.add_selector, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddBank();
            }
        });
    }

    /**
     * Reads the fragment's banks list directly, so any change to that list must be followed by
     * notifyDataSetChanged.
     */
    private class BankListAdapter extends BaseAdapter {
        public BankListAdapter() {
        }

        @Override
        public int getCount() {
            return (banks != null) ? banks.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private View createItemView(int position) {
            Context ctx = SelectBankFgt.this.getActivity();
            LayoutInflater lf = LayoutInflater.from(ctx);
            return lf.inflate(R.layout.bank_listview_item, null);
        }

        public void bindItem(View itemView, int position) {
            BankCardManager.BankCard item = banks.get(position);
            TextView tv = (TextView) itemView.findViewById(R.id.bank_name);
            tv.setText(item.bankName);
            tv = (TextView) itemView.findViewById(R.id.bank_accid);
            tv.setText(item.getMaskedCardNo());
            ImageView iconSel = (ImageView) itemView.findViewById(R.id.bank_selector);
            // Binding a selected card records its position in selectedIndex, which keeps that
            // index in step with the flags as rows are drawn.
            if (item.selected) {
                iconSel.setSelected(true);
                selectedIndex = position;
            } else {
                iconSel.setSelected(false);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;

            // A recycled row is fully rebound, so bindItem sets the selector state in both of its
            // branches.
            if (itemView == null) {
                itemView = createItemView(position);
            }

            bindItem(itemView, position);

            return itemView;
        }
    }


}
