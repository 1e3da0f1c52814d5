/*
 * Shows each entry of ClassData.TRADE_SKILLS in a list and lets the user tap two of them, then
 * returns both to the calling activity. A tap on an unmarked row marks it and fills firstZhuanYe,
 * then secondZhuanYe. Once both are set, the two names go back as extras "ZhuanYe1" and "ZhuanYe2"
 * with RESULT_OK, and the host activity finishes. The adapter reads the shared firstZhuanYe field
 * when it binds rows, so after row recycling only the first choice keeps its mark.
 */
package com.telralor.game.ui.user.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telralor.game.cn.R;
import com.telralor.game.master.live.ClassData;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.TitleBar;
import com.telralor.game.ui.user.player.gamerole.CreateRoleFrag;

import org.apache.log4j.Logger;

//添加专业
public class AddZhuanYeFragment extends FragmentRoot {
    private final static Logger LOG = Logger.getLogger(CreateRoleFrag.class);

    View rootView;
    ListView zhuanYeList;

    /**
     * Both stay null until picked. The click handler fills them in this order, and setting the
     * second one ends the screen.
     */
    String firstZhuanYe = null;
    String secondZhuanYe = null;

    public AddZhuanYeFragment() {
        super(LOG);
    }

    private class ZhuanYeAdapter extends BaseAdapter {
        public ZhuanYeAdapter() {
        }

        @Override
        public int getCount() {
            // A null array yields an empty list rather than a crash.
            return (ClassData.TRADE_SKILLS != null) ? ClassData.TRADE_SKILLS.length : 0;
        }

        @Override
        public Object getItem(int position) {
            // No item object is handed out; rows are read by position straight from
            // ClassData.TRADE_SKILLS, and the position doubles as the id.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private View createItemView(int pos) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View itemView = inflater.inflate(R.layout.role_zhuanye_listitem, null);

            return itemView;
        }

        public void bindItemView(View itemView, int pos) {
            TextView nameText = (TextView) itemView.findViewById(R.id.role_zhuanye_name);
            nameText.setText(ClassData.TRADE_SKILLS[pos].toString());
            // Only firstZhuanYe drives the mark, since the screen closes as soon as a second entry
            // is chosen.
            itemView.findViewById(R.id.role_zhuanye_select_image).setSelected(ClassData.TRADE_SKILLS[pos].equals(firstZhuanYe));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A view is inflated only when none is offered for reuse, so bindItemView must
                // reset both the text and the mark every time.
                convertView = createItemView(position);
            }
            bindItemView(convertView, position);
            return convertView;
        }
    }

    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.add_zhuanye_fragment, container, false);

        TitleBar titleBar = new TitleBar(getActivity());
        titleBar.setTitle("选择两个专业");
        titleBar.showBackButton();

        zhuanYeList = (ListView) rootView.findViewById(R.id.role_zhuanye_lv);
        ZhuanYeAdapter adapter = new ZhuanYeAdapter();
        zhuanYeList.setAdapter(adapter);
        zhuanYeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ImageView im = (ImageView) view.findViewById(R.id.role_zhuanye_select_image);
                // The selected state of the row's image, not adapter data, decides whether this
                // tap picks or unpicks.
                if (!im.isSelected()) {
                    TextView tv = (TextView) view.findViewById(R.id.role_zhuanye_name);
                    im.setSelected(true);

                    if (firstZhuanYe == null) {
                        // Stores the displayed text, which is the entry's toString() as set in
                        // bindItemView.
                        firstZhuanYe = tv.getText().toString();
                    } else if (secondZhuanYe == null) {
                        secondZhuanYe = tv.getText().toString();
                        // 转回数据
                        Intent intent = new Intent();
                        intent.putExtra("ZhuanYe1", firstZhuanYe);
                        intent.putExtra("ZhuanYe2", secondZhuanYe);
                        // Example: tap A, then tap B; first is A, second is B, and both are sent
                        // back here.
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        getActivity().finish();
                    }

                } else {
                    // Unpicking any marked row clears firstZhuanYe, whichever row it was. For
                    // example, tapping A twice leaves both fields null.
                    im.setSelected(false);
                    firstZhuanYe = null;

                }
            }
        });
        return rootView;
    }

    @Override
    public void onRefresh(int flag) {

    }

}
