package com.telralor.game.ui.user.seller.sellgoods;

import android.app.TimePickerDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.telralor.game.cn.R;

/**
 * Collapsible panel for the delivery (接单) time window. The start and end are shown as "HH:mm"
 * and read back as minutes since midnight; a collapsed panel means any time of the day.
 */
public class DeliveryTimePanel extends ExpandablePanel {
	private static final String DEFAULT_START = "08:00";
	/**
	 * Default window is 08:00 to 21:59, i.e. minutes 480 to 1319.
	 */
	private static final String DEFAULT_END = "21:59";
	private static final int DAY_START = 0;
	/**
	 * 23 * 60 + 59 = 1439, the last minute of the day.
	 */
	private static final int DAY_END = 23 * 60 + 59;

	private TextView startView;
	private TextView endView;

	public DeliveryTimePanel(View rootView) {
		View panelView = rootView.findViewById(R.id.delivery_time_panel);
		super.setup(panelView,
				(ViewGroup) panelView.findViewById(R.id.delivery_time_ctrl_ll),
				(ViewGroup) panelView.findViewById(R.id.delivery_time_info_ll));

		startView = (TextView) panelView.findViewById(R.id.delivery_start_time);
		endView = (TextView) panelView.findViewById(R.id.delivery_end_time);
		// Text is set before the pickers are bound, so a picker opens at the default time.
		setTimeRange(DEFAULT_START, DEFAULT_END);
		bindPicker(startView);
		bindPicker(endView);
	}

	/**
	 * Times are "HH:mm" (a longer "HH:mm:ss" is cut to "HH:mm"); an empty value keeps the default.
	 */
	public void setTimeRange(String startTime, String endTime) {
		startView.setText(normalize(startTime, DEFAULT_START));
		endView.setText(normalize(endTime, DEFAULT_END));
	}

	/**
	 * 开始时间, 分钟数 (0 点起); 面板收起时为全天
	 */
	public int getStartTime() {
		if (!isExpanded()) {
			return DAY_START;
		}
		int minutes = parseMinutes(startView.getText().toString());
		// Text that does not parse falls back to the full-day bound.
		return minutes < 0 ? DAY_START : minutes;
	}

	/**
	 * 结束时间, 分钟数 (0 点起); 面板收起时为全天
	 */
	public int getEndTime() {
		if (!isExpanded()) {
			return DAY_END;
		}
		int minutes = parseMinutes(endView.getText().toString());
		return minutes < 0 ? DAY_END : minutes;
	}

	/**
	 * A collapsed panel always passes. When expanded, both times must be set and the start must
	 * come before the end.
	 */
	public boolean isValid() {
		if (!isExpanded()) {
			return true;
		}
		int start = parseMinutes(startView.getText().toString());
		int end = parseMinutes(endView.getText().toString());
		// The start must be strictly earlier than the end. Equal times such as 08:00–08:00 fail,
		// and so does a window across midnight such as 22:00–02:00.
		return start >= 0 && end >= 0 && start < end;
	}

	private void bindPicker(final TextView timeView) {
		timeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int minutes = parseMinutes(timeView.getText().toString());
				if (minutes < 0) {
					// Text that does not parse opens the picker at 00:00.
					minutes = 0;
				}
				TimePickerDialog dialog = new TimePickerDialog(v.getContext(), new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						// Zero-padded 24-hour text, e.g. 9 and 5 give "09:05", which parseMinutes
						// reads back as 545.
						timeView.setText(String.format("%02d:%02d", hourOfDay, minute));
					}
				}, minutes / 60, minutes % 60, true);
				dialog.show();
			}
		});
	}

	private static String normalize(String time, String defaultTime) {
		if (time == null || time.length() == 0) {
			return defaultTime;
		}
		if (time.length() > 5) {
			// "08:00:00" becomes "08:00". A result that does not parse falls back to the default.
			time = time.substring(0, 5);
		}
		return parseMinutes(time) < 0 ? defaultTime : time;
	}

	/**
	 * "HH:mm" to minutes since midnight, or -1 when the text is not a valid time.
	 */
	private static int parseMinutes(String time) {
		// Parts after the second are ignored, and single digits are accepted: "8:5" gives 485.
		String[] parts = time.trim().split(":");
		if (parts.length < 2) {
			return -1;
		}
		try {
			int hour = Integer.parseInt(parts[0].trim());
			int minute = Integer.parseInt(parts[1].trim());
			if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
				return -1;
			}
			return hour * 60 + minute;
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
