/*
 * Manages a collapsible panel that holds two buy limits, an order count and a quantity. The
 * constructor finds the panel and passes its control and info layouts to ExpandablePanel.setup.
 * setLimits writes the values as text, and the getters and isValid read them back through
 * readCount, which treats a blank field as null.
 */
package com.telralor.game.ui.user.seller.sellgoods;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telralor.game.cn.R;
import com.telralor.game.util.MoneyUtil;

public class BuyLimitPanel extends ExpandablePanel {
	public BuyLimitPanel(View rootView) {
		View panelView = rootView.findViewById(R.id.buy_limit_panel);
		super.setup(panelView,
				(LinearLayout) panelView.findViewById(R.id.buy_limit_ctrl_ll),
				(LinearLayout) panelView.findViewById(R.id.buy_limit_info_ll));
	}

	/**
	 * A value of zero or less leaves the field blank, so writing 0 and reading it back through
	 * getOrderCount or getQty still gives 0.
	 */
	public void setLimits(int totalOrderCount, int totalQty) {
		TextView orderCountView = (TextView)m_ParentView.findViewById(R.id.buylimit_order_count);
		orderCountView.setText(totalOrderCount > 0 ? "" + totalOrderCount : "");
		TextView orderQtyView = (TextView)m_ParentView.findViewById(R.id.buylimit_qty);
		orderQtyView.setText(totalQty > 0 ? "" + totalQty : "");
	}

	public int getOrderCount() {
		Integer num = readCount(R.id.buylimit_order_count);
		return num == null ? 0 : num.intValue();
	}

	public int getQty() {
		Integer num = readCount(R.id.buylimit_qty);
		return num == null ? 0 : num.intValue();
	}

	/**
	 * Returns null for empty text so that callers can tell a blank field apart from a parsed
	 * number.
	 */
	private Integer readCount(int viewId) {
		TextView orderCountView = (TextView)m_ParentView.findViewById(viewId);
		String text = orderCountView.getText().toString();
		if (text.length() == 0) {
			return null;
		}
		return Integer.valueOf(MoneyUtil.toInt(text));
	}

	/**
	 * A collapsed panel always passes. An expanded panel needs both fields to be positive, so a
	 * count of 3 with a quantity of 0 fails.
	 */
	public boolean isValid() {
		if (! isExpanded()) {
			return true;
		}

		Integer count = readCount(R.id.buylimit_order_count);
		if (count == null || count.intValue() <= 0) {
			return false;
		}

		count = readCount(R.id.buylimit_qty);
		if (count == null || count.intValue() <= 0) {
			return false;
		}
		return true;
	}
}
