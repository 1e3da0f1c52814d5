/*
 * Starts the camera scanner as soon as the page is created, then shows the scanned text with a
 * copy button, plus a visit button for http or https text. Results that start with the promotion
 * prefix are parsed as promotion payloads. Register codes open registration with the promotion id.
 * Buy codes resolve the game and item, save the promotion and show a hint, after which the confirm
 * button opens the item detail. Cancelling the scanner closes this page, and pendingItem carries
 * the resolved promotion from checkAndShowBuy to openItemDetail.
 */
package com.telralor.game.ui.promotioner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.catalog.GameConfig;
import com.telralor.game.master.catalog.HomeDataManager;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.master.order.PromotionManager;
import com.telralor.game.qrcode.CaptureActivity;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.login.RegisterActivity;
import com.telralor.game.ui.main.CategoryItemDetailActivity;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.MoneyUtil;
import com.telralor.game.util.ResponseUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class QRCodeScan extends FragmentRoot {

    View rootView;
    TextView resultText;
    Button copyButton;
    Button visitButton;

    @Override
    protected View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.qrcode_scan_result, null);

        showScanTitle();
        bindViews();
        // The scan starts after bindViews because the result handler writes into the views bound
        // there.
        startScan();

        return rootView;
    }

    private void showScanTitle() {
        TitleBar topBar = new TitleBar(this.getActivity());
        topBar.setTitle("扫一扫");
        topBar.showBackButton();
        topBar.setRightVisible(false);
    }

    @Override
    public void onRefresh(int pageindex) {
        showScanTitle();
    }

    private void bindViews() {
        resultText = (TextView) rootView.findViewById(R.id.scan_result_tv);
        copyButton = (Button) rootView.findViewById(R.id.copy_btn);
        visitButton = (Button) rootView.findViewById(R.id.visit_btn);

        // Both buttons stay hidden until showResult receives non-empty text.
        copyButton.setVisibility(View.GONE);
        visitButton.setVisibility(View.GONE);

        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This guard keeps an empty result from being copied. The visit handler below uses
                // the same check.
                if (resultText.getText().length() > 0) {
                    ClipboardManager cmb = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    cmb.setText(resultText.getText().toString());
                    ToastUtil.show(getActivity(), "已复制到剪切板");
                }
            }
        });

        visitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (resultText.getText().length() > 0) {
                    ResponseUtil.openUrl(getActivity(), QRCodeScan.this, resultText.getText().toString());
                }
            }
        });

        View confirm = rootView.findViewById(R.id.confirm_btn);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openItemDetail();
                getActivity().onBackPressed();
            }
        });

    }

    private void startScan() {
        // The listener is registered before the capture activity starts so it can receive that
        // activity's result. Request code 1000 must match the code used in startActivityForResult
        // below, and the listener returns false for every code.
        this.setActivityResultListener(new FragmentRoot.ActivityResultListener() {
            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                if (requestCode == 1000) {
                    // 扫描二维码/条码回传
                    if (resultCode == Activity.RESULT_OK) {
                        // The scanned text comes back in the "result" extra of the capture
                        // activity's reply.
                        String result = data.getStringExtra("result");

                        showResult(result);
                    } else {
                        // Any result other than OK, such as a cancelled scan, leaves this page.
                        getActivity().onBackPressed();
                    }
                }
                return false;
            }
        });

        Intent intent = new Intent();
        intent.setClass(getActivity(), CaptureActivity.class);
        startActivityForResult(intent, 1000);
    }

    private void showResult(String result) {
        // A null or empty result only clears the text, so the copy and visit buttons stay hidden.
        if (result == null || result.length() == 0) {
            resultText.setText("");
            return;
        }

        resultText.setText(result);
        copyButton.setVisibility(View.VISIBLE);

        if (result.startsWith("http://") || result.startsWith("https://")) {
            visitButton.setVisibility(View.VISIBLE);
        }

        String jsonText = "";
        // indexOf returning 0 means the prefix is at the very start. A result made of the prefix
        // alone gives empty jsonText and is shown as an ordinary QR code.
        if (result.indexOf(PromotionQRCodeCreatorFrag.promotionUrl) == 0) {
            jsonText = result.substring(PromotionQRCodeCreatorFrag.promotionUrl.length());
        }

        if (jsonText.length() > 0) {
            rootView.findViewById(R.id.other_qrcode_ll).setVisibility(View.GONE);
            rootView.findViewById(R.id.telralor_qrcode_ll).setVisibility(View.VISIBLE);

            parseQrContent(jsonText);
        } else {
            rootView.findViewById(R.id.telralor_qrcode_ll).setVisibility(View.GONE);
            rootView.findViewById(R.id.other_qrcode_ll).setVisibility(View.VISIBLE);
        }
    }

    private void parseQrContent(String jsonText) {
        try {
            // Malformed JSON throws here and lands in the catch below. That catch only prints the
            // stack trace, so no hint is set.
            JSONObject jsonObject = new JSONObject(jsonText);
            String tgId = JsonUtil.getString(jsonObject, "tuiguang_id", "");

            // A payload without a promotion id is rejected before its type is checked.
            if (tgId.length() == 0) {
                showInvalidHint();
                return;
            }

            String type = JsonUtil.getString(jsonObject, "type", "");
            if (type.equals("register")) {
                openRegister(tgId);
            } else if (type.equals("buy")) {
                // PromotionQRCodeCreatorFrag puts the buy data under "buy" as a JSON string; a
                // missing key throws a JSONException.
                JSONObject buyData = new JSONObject(jsonObject.getString("buy"));
                handleBuyQr(tgId, buyData);
            } else {
                showInvalidHint();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showInvalidHint() {
        TextView tv = (TextView) rootView.findViewById(R.id.buy_hint_text);
        tv.setText("无效的二维码!");
    }

    PromotionManager.PromotionInfo pendingItem = null;

    /**
     * item is passed in when it was already cached. When it is null, the rank is looked up again,
     * for example after trade info has loaded. The promotion is saved and pendingItem is set
     * before the hint is shown, so confirm can then open the item. SaleType_DD items get the
     * leveling wording and all other items get the goods wording.
     */
    private void checkAndShowBuy(PromotionManager.PromotionInfo info, SaleItem item) {
        if (item == null) {
            item = GameApp.getLiveRoomManager(null).findRank(info.name, info.description);
        }
        // character and service items cannot be bought through a promotion code
        if (item == null || item.isTypeCharacter() || item.isTypeService()) {
            showInvalidHint();
            return;
        }
        GameApp.getPromotionManager(null).savePromotion(info);
        pendingItem = info;
        GameConfig game = GameApp.getLiveRoomManager(null).findGame(info.name);
        TextView tv = (TextView) rootView.findViewById(R.id.buy_hint_text);
        if (item.saleType == SaleItem.SaleType.SaleType_DD) {
            tv.setText("现在去购买代练吧 : " + game.title + "/" + item.title);
        } else {
            tv.setText("现在去购买物品吧 : " + game.title + "/" + item.title);
        }
    }

    private void handleBuyQr(String tgId, JSONObject buyData) {
        // The fields are mapped as follows: game goes to name, category to description,
        // seller_uuid to tagText, and the promotion id to code. info is final because the async
        // callback below uses it.
        final PromotionManager.PromotionInfo info = new PromotionManager.PromotionInfo();
        info.name = JsonUtil.getString(buyData, "game");
        info.description = JsonUtil.getString(buyData, "category");
        info.tagText = JsonUtil.getString(buyData, "seller_uuid");
        info.code = tgId;

        GameConfig game = GameApp.getLiveRoomManager(null).findGame(info.name);
        // An unknown game name is rejected before any trade data is fetched.
        if (game == null) {
            showInvalidHint();
            return;
        }

        SaleItem sitem = GameApp.getLiveRoomManager(null).findRank(info.name, info.description);
        // When the item is not cached, trade info for the game is requested and checkAndShowBuy is
        // called with null. The success flag is ignored, so a failed load ends in the invalid hint
        // if the item still cannot be found.
        if (sitem == null) {
            this.showLoading(true, false);
            GameApp.getLiveRoomManager(null).putTradeInfo(info.name, new HomeDataManager.DataListener() {
                @Override
                public boolean isActive() {
                    return QRCodeScan.this.isActive();
                }

                @Override
                public void onResult(String gameTag, boolean success) {
                    QRCodeScan.this.showLoading(false, false);
                    checkAndShowBuy(info, null);
                }
            });
        } else {
            checkAndShowBuy(info, sitem);
        }

    }

    private void openItemDetail() {
        if (pendingItem != null) {
            Intent intent = new Intent();
            intent.putExtra("auction_GameTag", pendingItem.name);
            // The category string is converted to an int item code with MoneyUtil.toInt. Without a
            // pendingItem the method just goes back.
            intent.putExtra("auction_ItemCode", MoneyUtil.toInt(pendingItem.description));

            intent.setClass(getActivity(), CategoryItemDetailActivity.class);
            startActivity(intent);
        }
        getActivity().onBackPressed();
    }

    private void openRegister(String promotionCode) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), RegisterActivity.class);
        // The registration screen receives registration type 1 and the promotion id, and this page
        // closes right after it starts.
        intent.putExtra("regtype_key", 1);
        intent.putExtra("register_promotionid", promotionCode);
        startActivity(intent);
        getActivity().onBackPressed();
    }
}
