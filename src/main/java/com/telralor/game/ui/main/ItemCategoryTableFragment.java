/*
 * Builds a search form from the category's inputs, with each input becoming one of up to six
 * condition rows. Each row is labelled by the text after the first underscore of the input label,
 * and its description is filled with the input's preset value. Tapping find reads what was typed
 * into each row. When at least one field is non-empty, it opens ConditionWPMatchResultFragment
 * with the category, the condition names and those values; otherwise a toast asks for input.
 * setData must run before createView.
 */
package com.telralor.game.ui.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.live.IGameDataSetter;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.WP.ConditionWPMatchResultFragment;
import com.telralor.game.util.FragmentNavigator;

public class ItemCategoryTableFragment extends FragmentRoot implements IGameDataSetter {
    private SaleItem category;
    private String categoryKey = "";
    private View rootView = null;
    private Button findButton = null;
    String[] conditionNames = null;
    String[] conditionValues = null;

    @Override
    public Object queryInterface(String dataKind) {
        if (dataKind.equals("IGameDataSetter")) {
            return this;
        }
        return null;
    }

    public void setCategoryKey(String key) {
        this.categoryKey = key;
    }

    @Override
    public void setData(SaleItem category) {
        this.category = category;
        setCategoryKey(this.category.title);
    }

    @Override
    public boolean isSupported(String gameName) {
        return true;
    }

    @Override
    public void onRefresh(int gameId) {
        setupTitleBar();
    }

    private void setupTitleBar() {
        TitleBar titleBar = new TitleBar(getActivity());
        titleBar.showBackButton();
        titleBar.setRightVisible(false);
        titleBar.setTitle(categoryKey);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.wp_custom_search, null);

        setupTitleBar();

        // initConditions assigns findButton, so bindClicks must come after it.
        initConditions();
        bindClicks();

        return rootView;
    }

    private void initConditions() {
        loadConditions();
        findButton = (Button) this.rootView.findViewById(R.id.find_btn);
        // No inputs, or more inputs than the six row containers, shows the error block and hides
        // the find button instead of showing any rows.
        if (conditionNames == null || conditionNames.length > 6) {
            this.rootView.findViewById(R.id.error_info_ll).setVisibility(View.VISIBLE);
            findButton.setVisibility(View.GONE);
            return;
        }
        for(int i = 0; i < conditionNames.length; ++i) {
            LinearLayout layout = getConditionContainer(i);
            TextView tv = (TextView) layout.findViewById(R.id.des_condition);
            // The row's own text is the format string: text "Level %s" with value "30" becomes
            // "Level 30". Only the first conditionNames.length rows are made visible.
            tv.setText(String.format(tv.getText().toString(), conditionValues[i]));
            layout.setVisibility(View.VISIBLE);
        }
    }

    private void bindClicks() {
        findButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] finalConditionValues = collectConditionValues();
                boolean conditionExists = false;
                for(int i = 0; i < finalConditionValues.length; ++i) {
                    // Any non-empty field is enough, including one that holds only spaces.
                    if (!finalConditionValues[i].equals("")) {
                        conditionExists = true;
                        break;
                    }
                }
                if (!conditionExists) {
                    ToastUtil.show(getActivity(), "请至少填写一个查找条件");
                } else {
                    ConditionWPMatchResultFragment fragment = new ConditionWPMatchResultFragment();
                    fragment.setData(category);
                    // The values passed on are the typed ones, not the preset values from
                    // loadConditions.
                    fragment.setConditions(conditionNames, finalConditionValues);
                    FragmentNavigator.navigate(ItemCategoryTableFragment.this, fragment, 0, false);
                }
            }
        });
    }

    private void loadConditions() {
        int conditionCount = category.getInputCount();
        // Zero inputs leaves both arrays null, which initConditions treats as the error case.
        if (conditionCount == 0)  return;
        conditionNames = new String[conditionCount];
        conditionValues = new String[conditionCount];
        for(int i = 0; i < conditionCount; ++i) {
            String text = category.getInputLabel(i);
            int position = text.indexOf('_');
            // Keeps the text after the first underscore, so "a_b_c" gives "b_c"; with no
            // underscore, indexOf gives -1 and the whole label is kept.
            conditionNames[i] = text.substring(position+1);
            conditionValues[i] = category.getInputValue(i);
        }
    }

    private String[] collectConditionValues() {
        // A local array, separate from the conditionValues field, so the preset values stay as
        // they were loaded.
        String[] conditionValues = new String[conditionNames.length];
        for(int i = 0; i < conditionNames.length; ++i) {
            LinearLayout layout = getConditionContainer(i);
            TextView tv = (TextView) layout.findViewById(R.id.condition);
            conditionValues[i] = tv.getText().toString();
        }
        return conditionValues;
    }

    LinearLayout getConditionContainer(int index) {
        // Maps a row index from 0 to 5 to its container; an index of 6 or more throws, and the
        // limit in initConditions keeps callers below that.
        final int[] conditionContainerIds = new int[]{
                R.id.condition1_container,
                R.id.condition2_container,
                R.id.condition3_container,
                R.id.condition4_container,
                R.id.condition5_container,
                R.id.condition6_container
        };
        LinearLayout layout = (LinearLayout) rootView.findViewById(conditionContainerIds[index]);
        return layout;
    }
}
