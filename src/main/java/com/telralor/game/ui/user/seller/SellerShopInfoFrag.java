/*
 * Builds a form where a user applies to open a shop or edits an existing one, chosen by whether
 * the account is already a seller. It wires a description box with a remaining-characters hint out
 * of 300 and an ImagePicker limited to one logo picture, with add and delete buttons. A count
 * listener relabels the add button and the picture-count text. In create mode, OK checks the shop
 * name, description and logo, packs them into a SellOptionData and navigates to
 * PersonalWithdrawInfoEditFgt as the next step.
 */
package com.telralor.game.ui.user.seller;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.chongnengbase.ui.EditDelCtrl;
import com.telralor.game.cn.R;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.user.PersonalWithdrawInfoEditFgt;
import com.telralor.game.util.FragmentNavigator;

public class SellerShopInfoFrag extends FragmentRoot {

    private final static int MODE_CREATE = 0;
    private final static int MODE_EDIT = 1;

    View rootView;

    ImagePicker picker;
    Button addPicButton;

    EditDelCtrl editText;
    TextView hintView;
    String hintTemplate;

    /**
     * Decided once in createView from the seller flag and read by showTitle, initViews and the OK
     * handler.
     */
    int mode = MODE_CREATE;

    @Override
    protected View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.edit_seller_shop_info, null);

        mode = GameApp.getAccountManager(null).getUserInfo().isSeller() ? MODE_EDIT : MODE_CREATE;

        showTitle();
        initViews();
        bindListeners();

        return rootView;
    }

    private void showTitle() {
        TitleBar barView = new TitleBar(getActivity());

        if (mode == MODE_CREATE) {
            barView.setTitle("开通卖家申请");
        } else {
            barView.setTitle("编辑我的商铺");
        }

        barView.showBackButton();
        barView.setRightVisible(false);
    }

    @Override
    public void onRefresh(int tableID) {
        showTitle();
    }

    private void initViews() {
        editText = (EditDelCtrl) this.rootView.findViewById(R.id.product_content);
        hintView = (TextView) this.rootView.findViewById(R.id.product_content_hints);
        // The hint's initial text doubles as the format template for updateHint.
        hintTemplate = hintView.getText().toString();

        picker = new ImagePicker();
        // bind needs rootView already inflated, since it searches it for pic_view.
        picker.bind(this, this.rootView);
        // Passed to each EditSelectPictureFragment this picker opens.
        picker.setMaxCount(1);
        this.addPicButton = (Button)this.rootView.findViewById(R.id.product_addpic_btn);

        // Starts the hint at the full 300 remaining.
        updateHint(0);

        Button btnOK = (Button) this.rootView.findViewById(R.id.btn_ok);
        if (mode == MODE_CREATE) {
            btnOK.setText("下一步");
        } else {
            btnOK.setText("修改");
        }
    }

    private void bindListeners() {
        editText.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Recomputes from the full text length after each edit.
                updateHint(editable.toString().length());
            }
        });

        this.addPicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                picker.openPicker();
            }
        });

        Button delBtn = (Button) this.rootView.findViewById(R.id.product_delpic_btn);
        delBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                picker.clear();
            }
        });

        // The count label and add-button text change only through this listener, so
        // setUrisSilently would leave them stale.
        picker.setPicCountListener(new ImagePicker.PicCountListener() {
            @Override
            public void onCountChanged(int count) {
                if (count > 0 ) {
                    TextView pic_count = (TextView) rootView.findViewById(R.id.product_pic_countInfo);
                    pic_count.setText("当前共" + count + "张图片");
                    addPicButton.setText("修改");
                } else {
                    addPicButton.setText("添加");
                    TextView pic_count = (TextView) rootView.findViewById(R.id.product_pic_countInfo);
                    pic_count.setText("当前没有图片");
                }
            }
        });

        Button btnOK = (Button) this.rootView.findViewById(R.id.btn_ok);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode == MODE_CREATE) {
                    submitNewShop();
                } else {
                    saveShop();
                }
            }
        });

    }

    private void updateHint(int count) {
        // Remaining characters are floored at 0: 250 typed gives 50, and 320 typed gives 0.
        int len = 300 - count;
        if (len < 0) len = 0;

        // hintTemplate must contain a specifier that accepts an int.
        String hint = String.format(hintTemplate, len);
        hintView.setText(hint);
    }

    private void submitNewShop() {
        // The logo URI travels in subtitleText, alongside the name in titleText and the
        // description in detailText.
        SellOptionData sellData = new SellOptionData();

        EditDelCtrl titleView = (EditDelCtrl) this.rootView.findViewById(R.id.shop_name);
        sellData.titleText = titleView.getText().toString();

        // Checks run in order and stop at the first failure: a two-character name like "ab" is
        // rejected, while "abc" passes.
        if( sellData.titleText.length() < 3 ) {
            ToastUtil.show(getActivity(), "商铺名称不能小于3个字符");
            return;
        }

        sellData.detailText = editText.getText().toString();
        // The description needs at least 10 characters; nine characters shows this toast and
        // stops.
        if( sellData.detailText.length() < 10 ) {
            ToastUtil.show(getActivity(), "商铺简介不能少于10个字符");
            return;
        }

        // ImagePicker turns empty arrays into null, so uris[0] exists whenever uris is non-null.
        sellData.subtitleText = ( picker.uris == null ? "" : picker.uris[0] );
        // Covers both having no picture and having a blank first URI.
        if( sellData.subtitleText.length() <= 0 ) {
            ToastUtil.show(getActivity(), "请设置商铺Logo图片");
            return;
        }

        PersonalWithdrawInfoEditFgt newFragment = new PersonalWithdrawInfoEditFgt();
        newFragment.setShopData(sellData, true);
        // Only reached once all three checks pass; the collected data goes forward to the
        // withdraw-info step.
        FragmentNavigator.navigate(this, newFragment, 0, false);
    }

    private void saveShop() {
    }

}
