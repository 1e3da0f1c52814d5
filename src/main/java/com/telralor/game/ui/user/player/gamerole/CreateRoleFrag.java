/*
 * Builds the role form for games that aren't mobile games. Region and server autocompletes are
 * filled from the server list, and camp and career containers are shown or hidden from the game
 * config. Views are looked up and shown or hidden at inflation, but option lists are filled only
 * when the base class reports the server-list load finished. In the branch guarded by the gameTag
 * comparisons, camp and career get watchers: a new faction reloads the race list and a new career
 * reloads talents from ClassData. fillRoleInfo copies field texts into the JSON, and
 * validateRoleInfo returns the first missing required field.
 */
package com.telralor.game.ui.user.player.gamerole;

import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.account2.RoleInfo;
import com.telralor.game.master.live.ClassData;
import com.telralor.game.master.catalog.GameConfig;
import com.telralor.game.ui.main.SuperAutoComplete;

/**
 * 建立游戏角色的fragment
 */

public class CreateRoleFrag extends CreateRoleBaseFrag {

    SuperAutoComplete region;
    SuperAutoComplete server;
    SuperAutoComplete camp;
    SuperAutoComplete career;
    /**
     * race and talent are looked up only in updateContainers' extra-info branch, so they stay null
     * otherwise; fillRoleInfo checks race for null before reading it.
     */
    SuperAutoComplete race;
    SuperAutoComplete talent;
    EditText nameEdit;
    LinearLayout infoContainer;
    Button createButton;

    @Override
    public View createContentView(LayoutInflater inflater) {
        rootView = inflater.inflate(R.layout.role_create_fgt, null);

        findViews();

        bindCreateButton();

        return rootView;
    }

    /**
     * Each watcher registers itself in its constructor, so the null checks below keep a field from
     * getting a second listener when loading runs again.
     */
    private TextWatcher careerWatcher;
    private TextWatcher campWatcher;

    private void initCampSelector() {
        camp.refreshItems();
        camp.setShowAllListAlways(true);
        // Faction items are set only in this branch; otherwise the camp field gets only the
        // refresh and show-all settings.
        if (gameTag.equals("")) {
            camp.setStringItems(ClassData.FACTIONS, null);
            // On the first call campWatcher doesn't exist yet, so this setText triggers no race
            // reload; onLoadFinished calls initRaceSelector(1) itself.
            camp.setText(ClassData.FACTIONS[0]);
            if (campWatcher == null) {
                campWatcher = new ComboTextWatcher(camp);
            }
        }
    }

    private void initCareerSelector() {
        boolean bHaveItems = false;
        career.refreshItems();
        GameConfig gameConfig = GameApp.getLiveRoomManager(null).findGame(gameTag);
        // With no job list or an empty one the career field gets no items and bHaveItems stays
        // false.
        GameConfig.JobList jobList = gameConfig.getZhiYe();
        if (jobList != null) {
            int count = jobList.count();
            if (count > 0) {
                bHaveItems = true;
                // Hints and names are read as parallel lists of the same count, and the first name
                // becomes the text; with 3 jobs, values[0] is shown.
                String[] hints = new String[count];
                jobList.getHints().toArray(hints);

                String[] values = new String[count];
                jobList.getNames().toArray(values);

                career.setStringItems(hints, values);
                career.setText(values[0]);
            }
        }

        if (gameTag.equals("") && careerWatcher == null) {
            careerWatcher = new ComboTextWatcher(career);
        }

        if (bHaveItems) {
            career.setHint("");
        } else {
            career.setHint("");
        }

    }

    /**
     * faction is an id from ClassData.FACTION_IDS; 2 selects HORDE_RACES and every other value,
     * including the 1 from onLoadFinished, selects ALLIANCE_RACES.
     */
    private void initRaceSelector(int faction) {
        rootView.findViewById(R.id.no_focus).requestFocus();
        race.refreshItems();
        String[] str;
        if (faction == 2) {
            str = ClassData.HORDE_RACES;
        } else {
            str = ClassData.ALLIANCE_RACES;
        }
        race.setShowAllListAlways(true);
        race.setStringItems(str, null);
        race.setText(str[0]);
    }

    private void updateTalentSelector(String zhiye) {
        talent.refreshItems();
        talent.setShowAllListAlways(true);
        // A career that ClassData doesn't know leaves talent refreshed but given no new items or
        // text.
        ClassData.ClassInfo info = ClassData.findClass(zhiye);
        if (info != null) {
            String[] tianfuStr = new String[info.skills.size()];
            for (int i = 0, listSize = info.skills.size(); i < listSize; i++) {
                tianfuStr[i] = info.skills.get(i).name;
            }
            talent.setStringItems(tianfuStr, null);
            talent.setText(tianfuStr[0]);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        infoContainer = null;
    }

    private void findViews() {

        nameEdit = (EditText) rootView.findViewById(R.id.role_name);
        region = (SuperAutoComplete) rootView.findViewById(R.id.role_game_region);
        server = (SuperAutoComplete) rootView.findViewById(R.id.role_game_server);
        camp = (SuperAutoComplete) rootView.findViewById(R.id.role_game_zhenying);
        career = (SuperAutoComplete) rootView.findViewById(R.id.create_role_zhiye);
        infoContainer = (LinearLayout) rootView.findViewById(R.id.wow_role_info);
        createButton = (Button) rootView.findViewById(R.id.role_create_btn);

        // updateContainers reads rootView and infoContainer, so it must follow the lookups above.
        updateContainers();
    }

    @Override
    public void onLoadFinished(boolean result) {
        // A failed load leaves region and server unbound, but the remaining selectors are still
        // filled below.
        if (result) {
            sellerHelper.bindViews(rootView, R.id.role_game_region, R.id.role_game_server);
        } else {
            ToastUtil.show(getActivity(), "");
        }
        if (gameTag.equals("")) {
            initCampSelector();
            initRaceSelector(1);
            initCareerSelector();
            // Talents are seeded from the career text initCareerSelector just set, since on the
            // first load no career watcher exists yet to do it.
            updateTalentSelector(career.getText().toString());
        } else {
            initCareerSelector();
        }
    }

    private void updateContainers() {

        // The same config flags are read again in fillRoleInfo, so a hidden container's field is
        // never copied into the JSON.
        GameConfig gameConfig = GameApp.getLiveRoomManager(null).findGame(gameTag);

        View campContainer = rootView.findViewById(R.id.zhengying_container);
        if (gameConfig.hasZhenYing()) {
            campContainer.setVisibility(View.VISIBLE);
        } else {
            campContainer.setVisibility(View.GONE);
        }

        boolean hasZhiYe = gameConfig.hasZhiYe();
        View zhiyeView = rootView.findViewById(R.id.zhiye_container);
        if (hasZhiYe) {
            zhiyeView.setVisibility(View.VISIBLE);
        } else {
            zhiyeView.setVisibility(View.GONE);
        }

        // 此游戏含额外信息
        if (gameTag.equals("")) {

            // race serves as the done marker, so both lookups happen only the first time this
            // branch runs for the instance.
            if (race == null) {
                race = (SuperAutoComplete) rootView.findViewById(R.id.create_role_zhongzu);
                talent = (SuperAutoComplete) rootView.findViewById(R.id.create_role_tianfu);
            }

            infoContainer.setVisibility(View.VISIBLE);
        } else {
            // infoContainer may be null if the layout lacks the wow_role_info view.
            if (infoContainer != null) {
                infoContainer.setVisibility(View.GONE);
            }
        }

    }

    private void bindCreateButton() {
        rootView.findViewById(R.id.no_focus).requestFocus();

        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitCreateRole();
            }
        });
    }


    // 获得人物信息
    @Override
    public void fillRoleInfo(RoleInfo.RoleInfoJson roleInfoJson) {
        roleInfoJson.role = nameEdit.getText().toString();

        // Only fields the game config enables are copied; a game without zhiye leaves profession
        // unset.
        if (isViewPresent(race)) {
            roleInfoJson.race = race.getText().toString();
        }

        roleInfoJson.region = region.getText().toString();
        roleInfoJson.server = server.getText().toString();

        GameConfig gameConfig = GameApp.getLiveRoomManager(null).findGame(gameTag);

        if (gameConfig.hasZhenYing()) {
            roleInfoJson.faction = camp.getText().toString();
        }

        if (gameConfig.hasZhiYe()) {
            if (isViewPresent(career)) {
                roleInfoJson.profession = career.getText().toString();
            }
        }

        // Reads the JSON's game field, which buildRoleInfo set to gameTag; equipment is derived
        // from the profession copied just above, so this step must come last.
        if (roleInfoJson.game.equals("")) {
            roleInfoJson.equipment = ClassData.getArmorType(roleInfoJson.profession);
            roleInfoJson.talent = talent.getText().toString();
        }
    }

    /**
     * Links a selector to its dependent list: the career field drives talents, and any other
     * watched view is treated as the camp and drives races.
     */
    class ComboTextWatcher implements TextWatcher {
        private View watchedView;

        public ComboTextWatcher(TextView view) {
            watchedView = view;
            view.addTextChangedListener(this);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Reads the current gameTag on each change, so the watcher stops acting if the tag no
            // longer matches.
            if (!gameTag.equals("")) {
                return;
            }

            if (watchedView == career) {
                updateTalentSelector(s.toString());
            } else {
                // Compares the text with each faction and passes the id at the same index; a match
                // at index 1 calls initRaceSelector(FACTION_IDS[1]), and text matching no faction
                // leaves races unchanged.
                int nSize = ClassData.FACTIONS.length;
                for (int i = 0; i < nSize; ++i) {
                    if (s.toString().equals(ClassData.FACTIONS[i])) {
                        initRaceSelector(ClassData.FACTION_IDS[i]);
                        break;
                    }
                }
            }
        }
    }

    private boolean isViewPresent(@Nullable View v) {
        return (v != null)
                ? true
                : false;
    }

    private boolean isEmptyText(@Nullable String s) {
        // null and zero-length both count as empty; whitespace-only text does not.
        return (s == null || s.isEmpty())
                ? true
                : false;
    }

    @Override
    public String validateRoleInfo(RoleInfo.RoleInfoJson roleInfo) {

        // Checks game, role name, region and server in that order, then the extra fields; the
        // first failure's message is returned and null means valid.
        if (isEmptyText(roleInfo.game)) {
            return "错误:游戏不能为空!";
        } else if (isEmptyText(roleInfo.role)) {
            return "错误:角色不能为空";
        }

        if (isEmptyText(roleInfo.region)) {
            return "错误:游戏大区不能为空!";
        } else if (isEmptyText(roleInfo.server)) {
            return "错误:游戏服务器不能为空!";
        }

        // Faction, race, profession and talent are required only in this branch.
        if (gameTag.equals("")) {
            if (isEmptyText(roleInfo.faction)) {
                return "错误:阵营不能为空";
            } else if (isEmptyText(roleInfo.race)) {
                return "错误:种族不能为空";
            } else if (isEmptyText(roleInfo.profession)) {
                return "错误:角色职业不能为空";
            } else if (isEmptyText(roleInfo.talent)) {
                return "错误:天赋不能为空";
            }
        }

        return null;
    }

}
