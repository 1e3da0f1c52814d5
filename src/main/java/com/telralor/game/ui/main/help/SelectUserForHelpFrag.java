/*
 * Offers a fixed menu of three help audiences and opens a HelpFragment for the one tapped, passing
 * its type and the same label as the page title. The rows come from helpTypeNames, while the click
 * handler maps positions to types with its own literals, so the two must stay in the same order.
 * The title bar's left icon closes the whole activity with RESULT_CANCELED instead of going back
 * one fragment.
 */
package com.telralor.game.ui.main.help;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telralor.game.cn.R;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.util.FragmentNavigator;

public class SelectUserForHelpFrag extends FragmentRoot {
	
	View rootView;
	ListView listView;
	

    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.select_game_for_product, container, false);

		setupList();
		setupListener();

        return rootView;
    }

    @Override
    public void onRefresh(int status) {
        setupTitleBar();
    }

	private String[] helpTypeNames = {"买家帮助", "卖家帮助", "打工区帮助"};

	private void setupTitleBar() {
		TitleBar titleBar = new TitleBar(getActivity());
		titleBar.setTitle("帮助");
		titleBar.setLeftIcon(0, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().setResult(Activity.RESULT_CANCELED);
				getActivity().finish();
			}
		});
		titleBar.setRightVisible(false);
	}

	private void setupList() {
		// The title bar is built here when the view is created, and again on each onRefresh.
		setupTitleBar();

		this.listView = (ListView)rootView.findViewById(R.id.product_game_lv);
		OptionAdapter adapter = new OptionAdapter();
		listView.setAdapter(adapter);
	}

	private void setupListener() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions 0, 1 and 2 map to buyer, seller and worker help; TYPE_PROMOTION has no
				// row here.
				if (position == 0) {
					openHelp(HelpFragment.TYPE_BUYER, "买家帮助");
				} else if (position == 1) {
					openHelp(HelpFragment.TYPE_SELLER, "卖家帮助");
				} else if (position == 2) {
					openHelp(HelpFragment.TYPE_WORKER, "打工区帮助");
				}
			}
		});
	}

	private void openHelp(int type, String title) {
		HelpFragment frag = new HelpFragment();
		// An empty source makes HelpFragment choose its file from the type.
		frag.setSource(type, "");
		frag.setTitle(title);
		FragmentNavigator.navigate(this, frag, 0, false);
	}

	private class OptionAdapter extends BaseAdapter {

		public OptionAdapter() {

		}

		@Override
		public int getCount() {
			return helpTypeNames != null ? helpTypeNames.length : 0;
		}

		@Override
		public Object getItem(int position) {
			// No row object is exposed; the click handler works from the position alone.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private View createView(int position) {
			View rootView = LayoutInflater.from(getActivity()).inflate(
					R.layout.listview_common_one_item, null);

			return rootView;
		}

		public void bindView(View rootView, int position) {
			// The gap view is made visible on every bind, for new and recycled rows alike.
			View gap = rootView.findViewById(R.id.lv_text_gap);
			gap.setVisibility(View.VISIBLE);

			TextView tv = (TextView)rootView.findViewById(R.id.lv_item_title);
			tv.setText(helpTypeNames[position]);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = createView(position);
			}

			bindView(convertView, position);

			return convertView;
		}
	}

}
