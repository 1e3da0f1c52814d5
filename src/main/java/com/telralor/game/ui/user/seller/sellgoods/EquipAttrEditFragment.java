/*
 * Edits equipment attributes for an item being sold: up to four fixed fields (suitable job, level,
 * type, place) enabled by the item's parameters, plus five free name/value rows. setProductInfo
 * and setAttrs must be called before the view is created, because setupViews reads the item and
 * fillViews reads the map and list. The setup methods return an input, or null when its container
 * is missing or when the field is switched off (setupType excepted); save and fillViews skip the
 * null ones. On OK, validate checks the required fields. save then writes the inputs back into the
 * map and list given to setAttrs and calls the SaveListener before closing.
 */
package com.telralor.game.ui.user.seller.sellgoods;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.catalog.GameConfig;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.master.catalog2.InputHelpRepository;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.SuperAutoComplete;
import com.telralor.game.util.params.ParamList;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;

public class EquipAttrEditFragment extends FragmentRoot {

    /**
     * Records which fixed fields the item enables; validate uses it to decide which fields are
     * required.
     */
    public static class FieldVisibility {
        public boolean showLevel = false;
        public boolean showPlace = false;
        public boolean showType = false;
        public boolean showSuitableJob = false;

        public boolean hasAnyField() {
            return showLevel || showPlace || showType || showSuitableJob;
        }
    }

    View rootView;

    SuperAutoComplete suitableJobInput;
    EditText levelInput;
    SuperAutoComplete placeInput;
    SuperAutoComplete typeInput;

    FieldVisibility visibility;
    SaleItem productInfo;
    /**
     * Free attribute rows held by reference from setAttrs; save clears and refills this same list.
     */
    ParamList customAttrs;
    /**
     * Fixed attribute values keyed by name, held by reference from setAttrs; fillViews reads it
     * and save overwrites entries for fields that have an input.
     */
    HashMap<String, String> attrValues;

    /**
     * Row i pairs attrNameIds[i] with attrValueIds[i]; the five rows cap the free attributes.
     */
    final int attrNameIds[] = new int[]{
            R.id.custom_attr_1, R.id.custom_attr_2, R.id.custom_attr_3,
            R.id.custom_attr_4, R.id.custom_attr_5
    };

    final int attrValueIds[] = new int[]{
            R.id.custom_value_1, R.id.custom_value_2, R.id.custom_value_3,
            R.id.custom_value_4, R.id.custom_value_5
    };

    public interface SaveListener {
        void onSaved();
    }

    SaveListener saveListener;

    public void setProductInfo(SaleItem productInfo) {
        this.productInfo = productInfo;
    }

    public void setAttrs(HashMap<String, String> attrValues, ParamList customAttrs) {
        this.attrValues = attrValues;
        this.customAttrs = customAttrs;
    }

    public void setSaveListener(SaveListener listener) {
        this.saveListener = listener;
    }

    @Override
    protected View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.sell_add_equip_attr, null);

        setupViews();
        return rootView;
    }

    @Override
    public void onRefresh(int state) {
    }

    public static FieldVisibility buildVisibility(SaleItem info) {

        FieldVisibility visibility = new FieldVisibility();

        // Only the exact string "1" turns a flag on.
        visibility.showSuitableJob = info.getParam("", "").equals("1");
        visibility.showLevel = info.getParam("showZBLevel", "").equals("1");
        visibility.showType = info.getParam("showZBType", "").equals("1");
        visibility.showPlace = info.getParam("showZBPlace", "").equals("1");

        return visibility;
    }

    private void setupViews() {


        visibility = buildVisibility(productInfo);


        Button okButton = (Button) this.rootView.findViewById(R.id.btn_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                save();

            }
        });

        // Inputs are set up before fillViews so stored values overwrite the item's defaults, e.g.
        // a stored zblevel replaces the default level.
        suitableJobInput = setupSuitableJob();
        levelInput = setupLevel();
        typeInput = setupType();
        placeInput = setupPlace();

        fillViews();
    }

    private void save() {


        // Without a listener, OK does nothing, so no change is written or reported.
        if (this.saveListener == null || !validate())
            return;

        if (this.suitableJobInput != null)
            this.attrValues.put("", this.suitableJobInput.getText().toString());

        if (this.placeInput != null)
            this.attrValues.put("zbplace", this.placeInput.getText().toString());

        // typeInput stays non-null even when its row is hidden, so its text is written in that
        // case too.
        if (this.typeInput != null)
            this.attrValues.put("", this.typeInput.getText().toString());

        if (this.levelInput != null)
            this.attrValues.put("zblevel", this.levelInput.getText().toString());

        // The list is rebuilt from the rows, so a row the user clears removes that attribute; a
        // row needs both a name and a value to be kept.
        this.customAttrs.clear();

        for (int i = 0; i < attrNameIds.length; ++i) {

            String name = ((EditText) this.rootView.findViewById(attrNameIds[i])).getText().toString();

            if (name.length() != 0) {

                String value = ((EditText) this.rootView.findViewById(attrValueIds[i])).getText().toString();

                if (value.length() != 0) {
                    this.customAttrs.addParam(name, value);
                }
            }
        }

        this.saveListener.onSaved();
        // Reports the save first, then leaves the screen.
        getActivity().onBackPressed();

    }

    private boolean validate() {
        // Only suitable job and type are required, and only when enabled; level and place may be
        // left empty.
        if (visibility.showSuitableJob && this.suitableJobInput != null) {
            if (suitableJobInput.getText().toString().equals("")) {
                ToastUtil.show(getActivity(), "适合职业为空");
                return false;
            }
        }

        if (visibility.showType && this.typeInput != null) {
            if (typeInput.getText().toString().equals("")) {
                ToastUtil.show(getActivity(), "装备类型为空");
                return false;
            }
        }



        return true;
    }

    private String getAttrValue(String key) {

        // Missing keys read as empty, which fillViews treats as nothing to show.
        String value = attrValues.get(key);

        if (value == null)
            value = "";

        return value;
    }

    public void fillViews() {

        {
            String value = getAttrValue("zblevel");

            if (value.length() > 0 && levelInput != null) {

                levelInput.setText(value);
            }
        }

        {
            String value = getAttrValue("zbplace");

            if (value.length() > 0 && placeInput != null) {
                placeInput.setText(value);
            }
        }

        {
            String value = getAttrValue("");

            if (value.length() > 0 && suitableJobInput != null) {
                suitableJobInput.setText(value);
            }
        }

        {
            String value = getAttrValue("");

            if (value.length() > 0 && typeInput != null) {
                typeInput.setText(value);
            }
        }

        {
            // Only the first five free attributes are shown. Because save rebuilds the list from
            // the rows, attributes beyond the fifth are not kept after saving.
            int max = Math.min(customAttrs.size(), attrNameIds.length);

            for (int i = 0; i < max; ++i) {

                NameValuePair param = customAttrs.get(i);

                EditText nameEdit = (EditText) this.rootView.findViewById(attrNameIds[i]);
                nameEdit.setText(param.getName());

                EditText valueEdit = (EditText) this.rootView.findViewById(attrValueIds[i]);
                valueEdit.setText(param.getValue());
            }
        }
    }

    // 适合职业
    protected SuperAutoComplete setupSuitableJob() {

        View container = this.rootView.findViewById(R.id.zb_suitable_zhiye_container);

        if (container == null)
            return null;

        // A disabled field hides its row and returns null, so validate, save and fillViews skip
        // it.
        if (!productInfo.getParam("", "").equals("1")) {
            container.setVisibility(View.GONE);
            return null;
        }

        SuperAutoComplete autoComplete = (SuperAutoComplete) container.findViewById(R.id.product_suitable_zhiye);
        // Suggestions come from the game's job list; without a matching config or list, the field
        // gets no suggestion list.
        GameConfig config = GameApp.getLiveRoomManager(null).findGame(productInfo.gameName);
        if (config != null) {
            GameConfig.JobList list = config.getZhiYe();
            if (list != null) {
                ArrayList<String> names = list.getNames();
                ArrayList<String> hints = list.getHints();

                // When hints are present they are passed first, with the names second; otherwise
                // only the names are passed.
                if (hints == null) {
                    autoComplete.setListItems(names, null);
                } else {
                    autoComplete.setListItems(hints, names);
                }
            }
        }

        return autoComplete;
    }

    // 等级
    protected EditText setupLevel() {

        View container = this.rootView.findViewById(R.id.zb_level_container);

        if (container == null)
            return null;

        if (!productInfo.getParam("showZBLevel", "").equals("1")) {
            container.setVisibility(View.GONE);
            return null;
        }

        EditText edit = (EditText) container.findViewById(R.id.product_zb_level);
        // The item's default level is filled in first; fillViews may replace it with a stored
        // value.
        String level = productInfo.getDefaultParam("zblevel", "");

        if (!level.equals("")) {
            edit.setText(level);
        }

        return edit;
    }

    // 装备类型
    protected SuperAutoComplete setupType() {

        View container = this.rootView.findViewById(R.id.zb_type_container);

        if (container == null)
            return null;

        // Unlike the other fields, type is set up and returned even when disabled: the ZBType
        // preset is written into it and only the row is hidden.
        boolean hasEquipType = productInfo.getParam("showZBType", "").equals("1");
        String equipType = productInfo.getParam("ZBType", "");
        SuperAutoComplete autoComplete = (SuperAutoComplete) this.rootView.findViewById(R.id.product_for_zbtype);
        if (!equipType.equals("")) {
            autoComplete.setText(equipType);
        }
        if (!hasEquipType) {
            container.setVisibility(View.GONE);
        } else {
            // Fixed suggestion lists from InputHelpRepository are used only when the item's game
            // name is empty; otherwise no suggestions are set.
            if (productInfo.gameName.equals("")) {
                String[] keys = InputHelpRepository.emptyQuadA();
                String[] values = InputHelpRepository.emptyQuadB();
                autoComplete.setStringItems(keys, values);
            }
        }

        return autoComplete;
    }

    // 装备部位
    protected SuperAutoComplete setupPlace() {

        View container = this.rootView.findViewById(R.id.zb_place_container);

        if (container == null)
            return null;

        if (!productInfo.getParam("showZBPlace", "").equals("1")) {
            container.setVisibility(View.GONE);
            return null;
        }

        SuperAutoComplete edit = (SuperAutoComplete) container.findViewById(R.id.product_zb_place);
        // Place suggestions come from the game's config as a plain string array, with no second
        // list.
        GameConfig config = GameApp.getLiveRoomManager(null).findGame(productInfo.gameName);
        if (config != null) {
            GameConfig.PlaceList list = config.getPlaces();
            if (list != null) {
                String[] items = list.asArray();
                if (items != null) {
                    edit.setStringItems(items, null);
                }
            }
        }

        return edit;
    }
}
