/*
 * Loads prize lists from the mall server by overriding BaseListLoader's hooks for the URL, request
 * parameters, paging, login and response parsing. The mode field, 2 by default, selects the
 * endpoint. Mode 2 asks for lucky prizes by game, needs login and is paged. Any other mode asks
 * for register prizes by user id and game, without login or paging. Each parsed response adds its
 * prizes to a list read by index, and stores the server's remaining count.
 */
package com.telralor.game.master.prize;

import com.telralor.game.master.mallitems.BaseListLoader;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.ResponseUtil;
import com.telralor.game.util.params.ParamList;
import com.telralor.game.master.network.ApiClient;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LuckyPrizeLoader extends BaseListLoader {

    /**
     * Grows across parseResponse calls; only the clear override empties it.
     */
    private ArrayList<Prize> prizes = new ArrayList<Prize>();
    int mode = 2;
    String userId = "";
    String gameId = "";

    /**
     * Taken from remain_count on every response that passes the success check, even when no prizes
     * came back.
     */
    private int remainCount = 0;

    @Override
    public Object getItem(int index){
        return  getPrizeAt(index);
    }

    public void refresh(){
        load(true);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setUserId(String userId){
        this.userId = userId;
    }

    public void setGameId(String gameId){
        this.gameId = gameId;
    }

    public String getGameId() {
        return gameId;
    }

    public int getRemainCount() {
        return remainCount;
    }

    @Override
    protected void clear(){
        prizes.clear();
    }


    @Override
    public boolean parseResponse(JSONObject jsonObject, String content) {
        // When the caller passes no parsed object, the raw content is parsed here. Malformed
        // content or a missing items array ends in the catch and returns false, and any prizes
        // added before the failure stay in the list.
        try {
            if(jsonObject == null) {
                jsonObject = new JSONObject(content);
            }

            if (!ResponseUtil.isSuccess(jsonObject, content)) {
                return  false;
            }

            int prizeCount = JsonUtil.getInt(jsonObject,"prize_count");
            // items is read only when prize_count is positive, so a response with prize_count 0
            // adds nothing even if it carries items.
            if( prizeCount> 0) {
                JSONArray jsonArray = jsonObject.getJSONArray("items");
                for(int i = 0; i < jsonArray.length(); ++i) {
                    JSONObject object = (JSONObject) jsonArray.get(i);
                    Prize prize = Prize.parse(object);
                    // Entries that Prize.parse rejects for having no id are skipped without
                    // failing the whole response.
                    if(prize != null) {
                        prizes.add(prize);
                    }

                }
            }

            remainCount = JsonUtil.getInt(jsonObject,"remain_count");

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return  true;
    }

    @Override
    protected String buildUrl(){
        // Mode 2 and every other mode map to two different endpoints under the same HTTPS base.
        if (this.mode == 2) {
            return String.format("%s/mall/index.php/Prize/lucky_prize", ApiClient.httpsBaseUrl);
        } else {
            return String.format("%s/mall/index.php/Prize/get_register_prize", ApiClient.httpsBaseUrl);
        }
    }

    @Override
    protected ParamList buildParams() {
        ParamList paramList = new ParamList();
        // Mode 2 sends only game, and other modes also send userid, so setUserId matters only
        // outside mode 2.
        if (this.mode == 2) {
            paramList.addParam("game", this.gameId);
        } else {
            paramList.addParam("userid", this.userId);
            paramList.addParam("game", this.gameId);
        }
        return paramList;
    }

    @Override
    protected int getPageSize() {
        return 1;
    }

    @Override
    protected boolean needLogin() {
        // Only mode 2 asks the base loader for login and paging; the register-prize request goes
        // without either.
        return (this.mode == 2);
    }

    @Override
    protected boolean isPaged() {
        return (this.mode == 2);
    }

    @Override
    public int getCount() {
        return this.prizes == null ? 0 : this.prizes.size();
    }

    public Prize getPrizeAt(int i) {
        // Out-of-range indexes, including any index into an empty list, give null instead of
        // throwing, and getItem passes that null on.
        if (i < 0 || i >= this.getCount()) {
            return null;
        }

        return this.prizes.get(i);
    }

}
