/*
 * Builds the same shop-info form layout as the shop editor. It picks create or edit mode from
 * whether the current user is a seller and sets the title and OK label to match. The form gets a
 * description box whose hint counts down characters left out of 300, and an ImagePicker for one
 * picture with add and delete buttons. A count listener keeps the picture label and add-button
 * text in step, and the OK button dispatches by mode.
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
import com.telralor.game.chongnengbase.ui.EditDelCtrl;
import com.telralor.game.cn.R;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.TitleBar;

public class SellerIdcardInfoFrag extends FragmentRoot {

    private final static int MODE_CREATE = 0;
    private final static int MODE_EDIT = 1;

    View rootView;

    ImagePicker picker;
    private Button addPicButton;

    /**
     * Set once in createView; showTitle, the OK label and the OK handler all read it.
     */
    int mode = MODE_CREATE;

    @Override
    protected View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.edit_seller_shop_info, null);

        // The user record is read at creation, so a change to seller status takes effect only when
        // the view is rebuilt.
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

    EditDelCtrl editText;
    TextView hintView;
    String hintTemplate;

    private void initViews() {
        editText = (EditDelCtrl) this.rootView.findViewById(R.id.product_content);
        hintView = (TextView) this.rootView.findViewById(R.id.product_content_hints);
        // The layout's original hint text is kept as a format template that updateHint fills with
        // the remaining count.
        hintTemplate = hintView.getText().toString();

        // Created after rootView is inflated, because bind looks up pic_view inside it.
        picker = new ImagePicker();
        picker.bind(this, this.rootView);
        picker.setMaxCount(1);
        this.addPicButton = (Button)this.rootView.findViewById(R.id.product_addpic_btn);

        // Shows the full 300 before anything is typed.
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
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The length counts Java chars, so each keystroke recomputes the remaining count
                // from the whole text.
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

        // Fires on setUris and clear but not on setUrisSilently; the label reads "none" for 0 and
        // shows the number for 1 or more.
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
                    onCreateShop();
                } else {
                    onEditShop();
                }
            }
        });

    }

    private void updateHint(int count) {
        // Characters left of a 300 limit, floored at 0: 120 typed gives 180, and 350 typed gives 0
        // rather than -50.
        int len = 300 - count;
        if (len < 0) len = 0;

        // The template needs a specifier that accepts an int; a template with none is shown
        // unchanged.
        String hint = String.format(hintTemplate, len);
        hintView.setText(hint);
    }

    private void onCreateShop() {
    }

    private void onEditShop() {
    }

}
