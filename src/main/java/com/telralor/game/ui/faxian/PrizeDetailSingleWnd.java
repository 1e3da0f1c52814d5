/*
 * Popup that shows one lucky prize over a background image, built in two stages. createView
 * inflates the layout and starts loading the background; when the first prize has a picture, it
 * also starts loading the prize image. When the background load reports back, whether it succeeded
 * or not, onImageReady adds a row sized to that image and wires the confirm button and title.
 * setModel must be called before the view is created, and back presses dismiss the popup.
 */
package com.telralor.game.ui.faxian;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telralor.game.cn.R;
import com.telralor.game.master.prize.LuckyPrizeLoader;
import com.telralor.game.master.prize.Prize;
import com.telralor.game.ui.common.BasePopupWnd;
import com.telralor.game.ui.main.ItemViewUtils;

public class PrizeDetailSingleWnd extends BasePopupWnd implements PlatformActPage.ImageLoadCallback {

    View view;
    LayoutInflater inflater;
    ListView listView;
    
    ImageView bkImage;
    ImageView prizeImage;
    LinearLayout dynamicLayout;

    /**
     * Supplies the prizes; only the prize at index 0 is shown here.
     */
    LuckyPrizeLoader model;

	public PrizeDetailSingleWnd(Context context) {
		super(context);
		
		this.enableBackDismiss();
       
	}
	
    public void setModel(LuckyPrizeLoader model) {
        this.model = model;
    }
    
    @Override
    protected View createView(LayoutInflater inflater) {
    	this.inflater = inflater;
    	final int count = model.getCount();
        this.view = inflater.inflate(R.layout.luckyprize_detailwnd_single, null, false);

		bkImage = (ImageView) this.view.findViewById(R.id.prize_alert_bk);
		prizeImage = (ImageView) this.view.findViewById(R.id.prize);
		dynamicLayout = (LinearLayout) this.view.findViewById(R.id.dynamic_ll);
		
		showImage(bkImage, LuckyDrawFragment.resolveImagePath("prize_alert_bk"));
		
		if (model.getCount() > 0) {
			Prize prize = model.getPrizeAt(0);
			if (prize.pic.length() > 0) {
				showImage(prizeImage, LuckyDrawFragment.resolveImagePath(prize.pic));
			}
		}
		
        return this.view;
    }
    
	private void showImage(final ImageView image, String url) {
        PlatformActPage.loadImage(image, url, this);	
		
	}
	
	private void getPopupWindow() {
		// Uses the size reported for the loaded background so that the row matches it.
		ItemViewUtils.Size size = ItemViewUtils.getImageSize(bkImage);
		View rowView = createPrizeRow(size.width, size.height);
		dynamicLayout.addView(rowView);
		
		// Looked up under dynamicLayout after the row is added, so these views can come from the
		// inflated items layout.
		dynamicLayout.findViewById(R.id.confirm_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		
		TextView title = (TextView) dynamicLayout.findViewById(R.id.prize_title);
		Prize item = model.getPrizeAt(0);
		if (item != null) {
			title.setText(item.title);
		}
	}

	private View createPrizeRow(int width, int height) {
		LinearLayout layout = new LinearLayout(this.context);
		LinearLayout.LayoutParams params;
		
		// A zero width or height falls back to MATCH_PARENT in both directions instead of
		// producing a zero-sized row.
		if (width == 0 || height == 0) {
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,	LinearLayout.LayoutParams.MATCH_PARENT);
		}  else {
			params = new LinearLayout.LayoutParams(width, height);
		}

		layout.setLayoutParams(params);
        layout.setOrientation(LinearLayout.HORIZONTAL);

		View itemView = this.inflater.inflate(R.layout.luckyprize_detailwnd_items, null);
        itemView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,	LinearLayout.LayoutParams.MATCH_PARENT));
        layout.addView(itemView);
        return layout;
	}

	@Override
	public void onImageReady(View imageView, boolean success) {
		// Only the background result builds the row, and the prize image result is ignored; each
		// background result adds one row.
		if (imageView == bkImage) {
			getPopupWindow();
		}
	}


}
