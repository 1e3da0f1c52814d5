/*
 * Fetches a list of customer service contacts from the server and displays them in a list view.
 * loadServices shows loading and issues the request. When a successful response arrives while the
 * fragment is still active, parseServices fills the shared services list from the "items" array,
 * and showServices attaches a new ServiceAdapter that reads the same list for its count and rows.
 * Failures only hide the loading indicator, leaving the list without an adapter.
 */
package com.telralor.game.ui.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telralor.game.GameApp;
import com.telralor.game.cn.R;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.main.TitleBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerServiceFgt extends FragmentRoot {

    /**
     * 客服大全
     */
    View rootView = null;
    /**
     * Shared by parsing and the adapter; it starts empty and is cleared and refilled on each
     * successful parse.
     */
    List<ServiceInfo> services = new ArrayList<ServiceInfo>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.personal_touch_me_fgt, null);
        showTitle();
        loadServices();
        return rootView;
    }

    void loadServices() {
        showLoading(true, false);
        String url = ApiClient.httpsBaseUrl + "/mall/index.php/common/get_feedback_list";
        GameApp.getApiClient(getActivity()).get2(url, null, null, false, new ApiClient.StringCallback() {
            @Override
            public void onSuccess(String response) {
                // The result of hideLoading gates parsing and display, so a response that arrives
                // after the fragment is no longer active changes nothing.
                boolean isLoadSucc = hideLoading();
                if (isLoadSucc) {
                    parseServices(response);
                    showServices();
                }
            }

            @Override
            public void onResult(int errorCode, String errorMsg) {
                hideLoading();
            }
        });
    }

    /**
     * The list is cleared once the "items" array is read, so calling this twice does not duplicate
     * entries.
     */
    void parseServices(String json) {
        try {
            JSONObject response = new JSONObject(json);
            // A missing "items" array or malformed JSON throws before the clear and leaves earlier
            // entries intact; a malformed entry partway through leaves the list holding only the
            // entries parsed before it.
            JSONArray array = response.getJSONArray("items");
            services.clear();
            int size = array.length();
            for (int i = 0; i < size; ++i) {
                JSONObject obj = array.getJSONObject(i);
                ServiceInfo info = new ServiceInfo();
                info.parse(obj);
                services.add(info);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void showServices() {
        ListView listView = (ListView) rootView.findViewById(R.id.waiter_lv);
        listView.setAdapter(new ServiceAdapter());
    }

    @Override
    public void onRefresh(int flags) {
        this.showTitle();
    }

    void showTitle() {
        TitleBar titleBar = new TitleBar(this.getActivity());
        titleBar.setTitle("客服大全");
        titleBar.showBackButton();
    }


    // 服务
    class ServiceInfo {
        public String serviceName;
        public String phone;
        public String qq;
        public String weixin;
        public String mail;
        public String workTime;

        public void parse(JSONObject object) {
            // Each field maps one JSON key; the displayed service name comes from "cservice" and
            // the work time from "comment".
            this.serviceName = JsonUtil.getString(object, "cservice");
            this.phone = JsonUtil.getString(object, "phone");
            this.qq = JsonUtil.getString(object, "qq");
            this.weixin = JsonUtil.getString(object, "weixin");
            this.mail = JsonUtil.getString(object, "mail");
            this.workTime = JsonUtil.getString(object, "comment");
        }
    }

    // Adapter
    private class ServiceAdapter extends BaseAdapter {

        public ServiceAdapter() {
        }

        @Override
        public int getCount() {
            // The count is read live from services, and showServices sets a new adapter after each
            // parse.
            return services != null ? services.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private View createItemView(int position) {
            return LayoutInflater.from(CustomerServiceFgt.this.getActivity()).inflate(R.layout.waiter_listview_item,
                    null);
        }

        /**
         * position must lie within services; getView is only asked for positions below getCount.
         */
        public void bindItem(View view, int position) {
            ServiceInfo info = services.get(position);
            TextView tv = (TextView) view.findViewById(R.id.cservice_tv);
            tv.setText(info.serviceName);

            tv = (TextView) view.findViewById(R.id.phone_tv);
            tv.setText(info.phone);

            tv = (TextView) view.findViewById(R.id.qq_tv);
            tv.setText(info.qq);

            tv = (TextView) view.findViewById(R.id.weixin_tv);
            tv.setText(info.weixin);

            tv = (TextView) view.findViewById(R.id.mail_tv);
            tv.setText(info.mail);

            tv = (TextView) view.findViewById(R.id.worktime_tv);
            tv.setText(info.workTime);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as it is, and a new one is inflated only when none is
            // given; every row is then rebound, so all six text fields are overwritten for the
            // current position.
            View view = convertView;
            if (view == null) {
                view = createItemView(position);
            }

            this.bindItem(view, position);
            return view;
        }
    }
}
