/*
 * Lets a seller enter a discount on an order and previews the price that results. createView sets
 * the title, shows the order number and price, prefills any existing adjustment, and then attaches
 * a watcher that recomputes the preview on every edit, plus the OK button. Submitting posts the
 * discount to the price-adjustment endpoint with adjust_type 2. On success it tells the listener
 * set through setListener that this page finished.
 */
package com.telralor.game.ui.user.order.sellerordermage;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.CallbackListener;
import com.telralor.game.master.NetRequest;
import com.telralor.game.master.mallitems.BidListener;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.user.order.OrderInfo;
import com.telralor.game.util.MoneyUtil;
import com.telralor.game.util.ResponseUtil;

import org.json.JSONObject;

/**
 * 优惠金额界面
 */
@SuppressLint("ValidFragment")
public class OrderDiscountMoneyFgt extends FragmentRoot {
	View rootView;
	OrderInfo order;

    /**
     * Assigned in bindOrderInfo; setupListeners and updateNewPrice both rely on it being set
     * first.
     */
    EditText discountInput;
    // 优惠后的新价格
    TextView newPriceView;

    /**
     * The order is supplied only through this constructor, hence the ValidFragment lint
     * suppression.
     */
    public OrderDiscountMoneyFgt(OrderInfo order) {
        super();
        this.order = order;
	}
	
	@Override
	public View createView(LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.order_discount_money, container, false);

        this.initTitle();

        // Must run before setupListeners, which attaches the watcher to the discountInput assigned
        // here.
        this.bindOrderInfo();

        this.setupListeners();

		return rootView;
	}

	void bindOrderInfo() {
        TextView textView = (TextView)rootView.findViewById(R.id.order_no);
        textView.setText(order.orderNo);

        textView = (TextView)rootView.findViewById(R.id.order_price);
        textView.setText(MoneyUtil.formatMoney(order.price, false) + "");

        this.discountInput = (EditText)rootView.findViewById(R.id.discount_price);

        this.newPriceView = (TextView)rootView.findViewById(R.id.order_new_price);

        // 有调价
        if (MoneyUtil.toCents(order.adjustPrice) > 0) {

            this.discountInput.setText(MoneyUtil.formatMoney(order.adjustPrice, false));

            // Called directly because the text watcher is not attached yet, so the prefill above
            // does not trigger it.
            this.updateNewPrice();
        }
	}


    private void setupListeners() {
        discountInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence ok, int start, int before,
                                      int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence ok, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable e) {
                // Every edit recomputes the preview from the whole current text.
                updateNewPrice();
            }

        });

        Button btnOk = (Button) rootView.findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitDiscount();
            }
        });
    }


    private void updateNewPrice() {
        String text = discountInput.getText().toString();
        float oldPrice = order.price;
        // Float subtraction of the typed discount from the order price: a price of 100 with "15"
        // typed previews 85.
        float newPrice = oldPrice - MoneyUtil.toFloat(discountInput.getText().toString());

        this.newPriceView.setText("优惠后订单价格 ： " + MoneyUtil.formatMoney(newPrice, false) + "");
    }


	@Override
	public void onRefresh(int rule) {
		this.initTitle();
	}
	
	void initTitle() {
		TitleBar titleBar = new TitleBar(this.getActivity());
		titleBar.showBackButton();
		titleBar.setTitle("");
		titleBar.setRightVisible(false);
	}

    void submitDiscount() {
        // Submission happens only when adjustBuyerState is 0; any other state returns without a
        // request or message.
        if (order.adjustBuyerState != 0) {
            return;
        }

        String discountString = discountInput.getText().toString();
        // The typed amount must parse to at least one cent, or a toast reports bad input.
        int discountCents = MoneyUtil.parseCents(discountString);
        if (discountCents <= 0) {
            ToastUtil.show(getActivity(), "价格输入有误！");
            return;
        }

        String url = ApiClient.httpsBaseUrl + "/mall/index.php/Order/adjust_price";
        NetRequest request = new NetRequest(url, true, 1);
        request.addParam("orderno", order.orderNo);
        request.addParam("adjust_type", "2");
        // The reformatted text is sent, not the parsed cent value.
        request.addParam("adjust_price", MoneyUtil.formatMoneyText(discountString, false));

        request.setListener(new CallbackListener() {
            @Override
            public boolean isActive() {
                return OrderDiscountMoneyFgt.this.isActive();
            }
            @Override
            public void onCallback(Object sender, String content, boolean isSuccess) {
                // jsonData stays null; the success check and the error message are both taken from
                // the raw response content.
                JSONObject jsonData = null;
                if (isSuccess) {
                    isSuccess = ResponseUtil.isSuccess(jsonData, content);
                }

                if (isSuccess) {
                    ToastUtil.show(OrderDiscountMoneyFgt.this.getActivity(), "");
                    // The listener is told only when it is set and reports itself active; it
                    // receives this class so it can tell which sub page finished. The page does
                    // not close itself.
                    if (listener != null && listener.isActive()) {
                        listener.onSubPageFinished(OrderDiscountMoneyFgt.this.getClass());
                    }
                } else {
                    String errorHint = ResponseUtil.getMessage(jsonData, content, "");
                    ToastUtil.show(OrderDiscountMoneyFgt.this.getActivity(), errorHint);
                }
            }
        } );
        request.send();
    }

    /**
     * Null until setListener is called; in that case a successful submit only shows the toast.
     */
    private BidListener listener;
    public void setListener(BidListener l) {
        this.listener = l;
    }
    
}
