/*
 * Fetches a user's profile by UUID from the mall server and passes a UserInfo holding the nickname
 * and user id to the callback. Network errors and unparsable or unsuccessful responses both reach
 * the callback as (false, null).
 */
package com.telralor.game.ui.user.seller;

import com.telralor.game.GameApp;
import com.telralor.game.master.account2.UserInfo;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.ResponseUtil;
import com.telralor.game.util.params.ParamList;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDetailLoader {

    public interface UserDetailCallback {
        public void onLoaded(boolean ok, UserInfo ui);
    }

    public static void load(final FragmentRoot root, String userUUID, final UserDetailCallback callback) {
        String url = ApiClient.httpsBaseUrl + "/mall/index.php/user/get_user_detail_info_by_uuid";
        ParamList params = new ParamList();
        params.addParam("uuid", userUUID);

        GameApp.getApiClient(root.getActivity()).post3(url, params, true, new ApiClient.StringCallback() {
            @Override
            public void onSuccess(String data) {
                // A success that arrives after root is no longer active is dropped without calling
                // the callback.
                if(!root.isActive()) {
                    return;
                }

                // A null result covers both malformed JSON and a response that ResponseUtil does
                // not accept as success.
                UserInfo ui = parseUserInfo(data);
                if (ui != null) {
                    callback.onLoaded(true, ui);
                } else {
                    callback.onLoaded(false, null);
                }

            }

            @Override
            public void onResult(int errCode, String errMsg) {
                // The error path checks callback for null, while the success path above calls it
                // directly.
                if (callback != null) {
                    callback.onLoaded(false, null);
                }
            }
        });
    }

    /**
     * Fills only nickname and userid onto a new UserInfo, read from the top-level JSON object.
     * Returns null on a non-success response or a JSONException.
     */
    public static UserInfo parseUserInfo(String data) {
        try {
            UserInfo empty = new UserInfo();
            JSONObject root = new JSONObject(data);
            if (!ResponseUtil.isSuccess(root, null)) {
                return null;
            }

            empty.nickname = JsonUtil.getString(root, "nickname");
            empty.userId = JsonUtil.getString(root, "userid");

            return empty;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }


}
