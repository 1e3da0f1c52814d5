/*
 * Builds signed OkHttp requests to the game's API and routes each outcome back to the caller's
 * callback. initServers fills the static base URLs that other classes build endpoint URLs from, so
 * it has to run before them. post2, post3 and get2 add login fields when asked, then the fields
 * from addCommonParams, then a data_sign computed over every field already present, and hand the
 * request to HttpUtil.Dispatcher wrapped in a new ResponseCallback. That wrapper turns the HTTP
 * outcome into a ResultCallback code and delivers it through mainHandler. post3 and get2 hand the
 * raw body to onSuccess, while post2 reports only a status and a message.
 */
package com.telralor.game.master.network;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.HashUtil;
import com.telralor.game.chongnengbase.HttpUtil;
import com.telralor.game.master.account.CouponHelper;
import com.telralor.game.master.account2.UserInfo;
import com.telralor.game.master.network.model.BaseResult;
import com.telralor.game.roots.BaseClient;
import com.telralor.game.util.ResponseUtil;
import com.telralor.game.util.params.ParamList;
import com.google.gson.Gson;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.http.NameValuePair;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient extends BaseClient {

    /**
     * Name of the top-level JSON field that parseStatusJson reads to decide between success and
     * failure for post2 callers.
     */
    public final static String STATUS_KEY = "status";

    /**
     * These are set by initServers and stay null until it runs. CdKeyManager and WpAttributeLoader
     * format their endpoint URLs from httpsBaseUrl.
     */
    public static String staticJsonUrl;
    public static String staticBaseUrl;
    public static String httpBaseUrl;
    public static String httpsBaseUrl;

    /**
     * Picks one of two fixed URL sets using GameApp.isPrimaryBrand and registers the matching
     * certificate endpoint with HttpUtil under a fixed name.
     */
    public static void initServers(Context context) {
        if (GameApp.isPrimaryBrand()) {
            httpsBaseUrl = "https://api.brand-one.example";
            httpBaseUrl = "http://api.brand-one.example";
            staticJsonUrl = "http://static.brand-one.example/json";
            staticBaseUrl = "http://static.brand-one.example";
            HttpUtil.setServer("game123k", "http://api.brand-one.example/mall/index.php/cert/get_cert");
        } else {
            httpsBaseUrl = "https://api.brand-two.example";
            httpBaseUrl = "http://api.brand-two.example";
            staticJsonUrl = "http://static.brand-two.example/json";
            staticBaseUrl = "http://static.brand-two.example";
            HttpUtil.setServer("173zb", "http://api.brand-two.example/mall/index.php/cert/get_cert");
        }

        // 设置 game.server 时所有地址指向该服务器（本机调试服务器）
        String server = System.getProperty("game.server");
        if (server != null) {
            httpsBaseUrl = server;
            httpBaseUrl = server;
            staticJsonUrl = server + "/json";
            staticBaseUrl = server;
        }
    }

    private final static Logger logger = Logger.getLogger(ApiClient.class);

    private String proxyAddress = null;

    /**
     * Receives the outcome of a request as one of the CODE_ values below, plus a message.
     * ResponseCallback usually calls it through mainHandler.
     */
    public interface ResultCallback {
        public final static int CODE_SUCCESS = 1;
        public final static int CODE_FAILURE = 2;
        public final static int CODE_PARSE_ERROR = 3;
        public final static int CODE_UNKNOWN = 4;

        public void onResult(int code, String msg);
    }

    /**
     * Adds onSuccess, which receives the raw response body. Failures still arrive through
     * onResult.
     */
    public interface StringCallback extends ResultCallback {
        public void onSuccess(String jsonResult);
    }

    public ApiClient(Context context) {
        super(context);
    }

    public void setProxy(String addrss, int port) {
        if (addrss == null) {
            this.proxyAddress = null;
        } else {
            this.proxyAddress = addrss + ":" + Integer.toString(port);
        }
    }

    /**
     * The callback's static type is StringCallback, so the StringCallback overload of enqueue is
     * chosen and a 2xx body goes unparsed to onSuccess. When buildRequest returns null, it has
     * already reported the failure, so nothing more is done.
     */
    public void post3(String url, ParamList params, Boolean needLogin, StringCallback callback) {
        Request request = buildRequest(url, params, needLogin, callback);
        if (request != null) {
            enqueue(request, callback);
        }
    }

    /**
     * The ResultCallback overload of enqueue is chosen here. The body is only inspected for its
     * status field, and the caller sees onResult alone.
     */
    public void post2(String url, ParamList params, Boolean needLogin, ResultCallback callback) {
        Request request = buildRequest(url, params, needLogin, callback);
        if (request != null) {
            enqueue(request, callback);
        }
    }

    /**
     * Returns a POST form request, or null after calling onResult with CODE_FAILURE. That happens
     * when login is required but the state is not LOGIN, or when building throws. A non-null
     * params list is modified in place: the login, tracking, common and sign fields are appended
     * to the caller's own list.
     */
    private Request buildRequest(String url, ParamList params, Boolean needLogin, ResultCallback callback) {
        Request request = null;

        Context context = getContext();

        com.telralor.game.master.account2.UserInfo info = GameApp.getAccountManager(context).getUserInfo();

        if (params == null) {
            params = new ParamList();
        }

        try {
            FormEncodingBuilder builder = new FormEncodingBuilder();

            // needLogin is a Boolean, so a null value throws while unboxing. The catch below turns
            // that into a build failure.
            if (needLogin) {
                if (GameApp.getLoginManager(getContext()).getLoginState() != CouponHelper.LOGIN_STATE_VALUE.LOGIN) {
                    if (callback != null) {
                        callback.onResult(ResultCallback.CODE_FAILURE, "未登录");
                    }
                    return null;
                }

                params.addParam("accid", info.getAccId());
                params.addParam("sid", info.getSid());
            }

            if (info != null && info.tgUuid.length() > 0) {
                params.addParam("tg_uuid", info.tgUuid);
            }

            String code = "";
            if (code.length() > 0) {
                params.addParam("tg_code", code);
            }

            // Order matters here. addCommonParams runs first so that ts and the other common
            // fields are covered by the signature, and data_sign is appended last so it is not
            // part of its own input.
            this.addCommonParams(params);
            ApiClient.addSignParam(params);

            // Every pair, data_sign included, becomes a form field in list order.
            for (NameValuePair it : params) {
                builder.add(it.getName(), it.getValue());
            }
            RequestBody formBody = builder.build();

            request = HttpUtil.RequestHelper.attachContext(new Request.Builder(), context).url(url).post(formBody).build();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (request == null && callback != null) {
            callback.onResult(ResultCallback.CODE_FAILURE, "参数构建失败");
        }

        return request;
    }

    /**
     * ts is the current Unix time in seconds, so 1700000000123 ms gives "1700000000". signParams
     * reads ts back from the list. The debug field is added only when GameApp.isDebug is true.
     */
    public static void addCommonParams(ParamList params) {
        params.addParam("os", "2");
        params.addParam("app_ver", GameApp.getAppVersion(null));
        params.addParam("app_id", "com.telralor.game.cn");
        params.addParam("ts", "" + (System.currentTimeMillis() / 1000));
        params.addParam("iver", "V305");

        if (GameApp.isDebug()) {
            params.addParam("debug", "1");
        }
    }

    /**
     * Must be the last field added, because the signature covers only the pairs already in the
     * list.
     */
    public static void addSignParam(ParamList params) {
        params.addParam("data_sign", signParams(params));
    }

    static Comparator nameComparator = null;

    /**
     * Lazily creates one shared comparator that orders pairs by name with String.compareTo. The
     * order is case-sensitive, with uppercase letters sorting before lowercase.
     */
    static Comparator getParamComparator() {
        if (nameComparator == null) {
            nameComparator = new Comparator() {

                @Override
                public int compare(Object arg0, Object arg1) {
                    // The raw compare(Object, Object) casts and forwards to the typed overload.
                    // Any element that is not a NameValuePair throws ClassCastException.
                    return compare((NameValuePair) arg0, (NameValuePair) arg1);
                }

                public int compare(NameValuePair arg0, NameValuePair arg1) {
                    return arg0.getName().compareTo(arg1.getName());
                }

            };
        }
        return nameComparator;
    }

    // sign = hash(ts@#@#hash(name=value pairs sorted by name)@#@#ts)
    private static String signParams(ParamList params) {
        // Returns an empty string for a null or empty list. Pairs with null values are left out of
        // the hash. ts comes from the first pair named ts and stays empty if there is none.
        String data_sign = "";
        do {
            if (params == null || params.size() == 0) {
                break;
            }

            String ts = "";
            ArrayList<NameValuePair> newParams = new ArrayList<NameValuePair>();
            for (NameValuePair pair : params) {
                if (pair.getValue() == null) {
                    continue;
                }

                if (ts.length() == 0 && pair.getName().equals("ts")) {
                    ts = pair.getValue();
                }
                newParams.add(pair);
            }

            // Collections.sort is stable, so pairs with the same name keep their insertion order.
            // Example: b=2, a=1, ts=100 sorts to a=1, b=2, ts=100 and is joined with no separator
            // as "a=1b=2ts=100" for the inner hash. The outer hash then covers "100@#@#" + that
            // hash + "@#@#100".
            Collections.sort(newParams, ApiClient.getParamComparator());

            StringBuffer paramItems = new StringBuffer();
            for (NameValuePair pair : newParams) {
                paramItems.append(pair.getName() + "=" + pair.getValue());
            }

            String paramsData = HashUtil.hash(paramItems.toString());
            String temp = String.format("%s@#@#%s@#@#%s", ts, paramsData, ts);
            data_sign = HashUtil.hash(temp);
        } while (false);

        return data_sign;
    }

    /**
     * Sends the same login, tracking, common and sign fields as buildRequest, but in the query
     * string of a GET. The raw body is passed to callback.onSuccess.
     */
    public void get2(String url, Type type, ParamList params, Boolean needLogin, final StringCallback callback) {
        Context context = getContext();

        UserInfo info = GameApp.getAccountManager(context).getUserInfo();
        if ( params == null) {
            params = new ParamList();
        }

        // The do/while(false) lets the not-logged-in branch break out after reporting, so no
        // request is sent.
        do {
            if (needLogin) {
                if (GameApp.getLoginManager(getContext()).getLoginState() != CouponHelper.LOGIN_STATE_VALUE.LOGIN) {
                    callback.onResult(ResultCallback.CODE_FAILURE, "未登录");
                    break;
                }

                params.addParam("accid", info.getAccId());
                params.addParam("sid", info.getSid());
            }


            if (info != null && info.tgUuid.length() > 0) {
                params.addParam("tg_uuid", info.tgUuid);
            }

            String tgCode = "";
            if (tgCode.length() > 0) {
                params.addParam("tg_code", tgCode);
            }

            this.addCommonParams(params);
            ApiClient.addSignParam(params);

            Request resquest = null;
            StringBuilder paramBuilder = new StringBuilder();
            try {
                // Null-valued pairs are logged and skipped. Each name and value is URL-encoded as
                // UTF-8, and every pair gets a leading '&'.
                for (NameValuePair param : params) {
                    String value = param.getValue();
                    if (value == null) {
                        ResponseUtil.log("[dxy]error null param, name = %s", new Object[]{param.getName()});
                        continue;
                    }

                    paramBuilder.append('&')
                            .append(URLEncoder.encode(param.getName(), "UTF-8"))
                            .append('=')
                            .append(URLEncoder.encode(param.getValue(), "UTF-8"));
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            if (paramBuilder.length() > 0) {
                if (url.indexOf('?') == -1) {
                    paramBuilder.setCharAt(0, '?');
                }
                url += paramBuilder.toString();
            }

            resquest = HttpUtil.RequestHelper.attachContext(new Request.Builder(), context)
                    .url(url).get().build();

            if (resquest != null) {
                enqueue(resquest, callback);
            } else if (callback != null) {
                callback.onResult(ResultCallback.CODE_FAILURE, "参数构建失败");
            }
        } while (false);
    }

    /**
     * Each enqueue overload wraps the caller in a fresh ResponseCallback, so no per-request state
     * is shared. It dispatches through HttpUtil.Dispatcher with the application instance.
     */
    private void enqueue(Request request, Type type, StringCallback callback) {
        ResponseCallback cb = new ResponseCallback();
        cb.setCallback(callback, type);
        HttpUtil.Dispatcher.enqueue(GameApp.getInstance(), request, cb);
    }

    /**
     * A null type makes ResponseCallback skip Gson and pass the body text straight to onSuccess.
     */
    private void enqueue(Request request, StringCallback callback) {
        ResponseCallback cb = new ResponseCallback();
        cb.setCallback(callback, null);
        HttpUtil.Dispatcher.enqueue(GameApp.getInstance(), request, cb);
    }

    private void enqueue(Request request, ResultCallback callback) {
        ResponseCallback cb = new ResponseCallback();
        cb.setCallback(callback);
        HttpUtil.Dispatcher.enqueue(GameApp.getInstance(), request, cb);
    }

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that constructs this
     * ApiClient, and posted Runnables run there. Only Runnables are posted, so handleMessage has
     * nothing to handle.
     */
    private Handler mainHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

        }
    };

    /**
     * OkHttp callback that links one request to one caller. At most one of stringCallback or
     * resultCallback is set, depending on which setCallback overload enqueue used. Outcomes are
     * forwarded through mainHandler, except a Gson parse failure, which is reported on OkHttp's
     * thread.
     */
    class ResponseCallback implements Callback {
        private StringCallback stringCallback = null;
        private ResultCallback resultCallback = null;
        private Type responseType = null;

        public ResponseCallback() {
        }

        public void setCallback(StringCallback callback, Type resType) {
            this.stringCallback = callback;
            this.responseType = resType;
        }

        public void setCallback(ResultCallback callback) {
            this.resultCallback = callback;
        }

        /**
         * Used both for transport errors and for non-2xx statuses. It checks both callback slots,
         * so it works whichever one was set.
         */
        private void notifyFailure() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {

                    if (stringCallback != null) {
                        stringCallback.onResult(ResultCallback.CODE_FAILURE, "网络请求失败");
                    }

                    if (resultCallback != null) {
                        resultCallback.onResult(ResultCallback.CODE_FAILURE, "网络请求失败");
                    }
                }

            });
        }

        private void notifyResult(final int resultCode, final String resultMsg) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (stringCallback != null) {
                        stringCallback.onResult(resultCode, resultMsg);
                    }

                    if (resultCallback != null) {
                        resultCallback.onResult(resultCode, resultMsg);
                    }
                }
            });
        }

        /**
         * With a response type, Gson parses the body into a BaseResult subtype, and a parse
         * exception reports CODE_PARSE_ERROR directly on the current thread. Without a type, the
         * raw text is posted to onSuccess.
         */
        private void handleResult(final String json) {
            final BaseResult result;
            if (this.responseType != null) {
                try {
                    Gson gson = new Gson();
                    result = gson.fromJson(json, this.responseType);
                } catch (Exception e) {
                    logger.info("ProcessTask json error " + json);
                    stringCallback.onResult(ResultCallback.CODE_PARSE_ERROR, "");
                    return;
                }
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        stringCallback.onSuccess(json);
                    }
                });
            }
        }

        /**
         * Example: {"status":0,"msg":"x"} gives CODE_FAILURE with "x". {"status":0},
         * {"status":1,"msg":"y"} and a body with no status field all give CODE_SUCCESS with an
         * empty message. A body that is not a JSON object, or a non-integer status, goes to the
         * JSONException branch.
         */
        private void parseStatusJson(final String jsonText) {
            int status = ResultCallback.CODE_SUCCESS;
            String msg = "";
            try {
                JSONObject rootObject = new JSONObject(jsonText);
                if (rootObject != null && rootObject.has(STATUS_KEY)) {
                    int statusCode = rootObject.getInt(STATUS_KEY);
                    // status 0 with a message means the server rejected the request
                    if (statusCode == 0 && rootObject.has("msg")) {
                        msg = rootObject.getString("msg");
                        status = ResultCallback.CODE_FAILURE;
                    }
                }

                final int finalStatus = status;
                final String finalMsg = msg;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        resultCallback.onResult(finalStatus, finalMsg);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
                // This path also goes through mainHandler, like the success path.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        resultCallback.onResult(ResultCallback.CODE_PARSE_ERROR, "解析数据出错！");
                    }
                });
            }
        }

        /**
         * Reads the whole body once, because an OkHttp response body can only be consumed once,
         * then routes the text by whichever callback slot is set. A read error is reported as
         * CODE_PARSE_ERROR with an empty message.
         */
        private void handleResponse(Response response) {
            String jsonText = null;
            try {
                jsonText = response.body().string();
            } catch (Exception e) {
                notifyResult(ResultCallback.CODE_PARSE_ERROR, "");
                return;
            }

            if (stringCallback != null) {
                handleResult(jsonText);
            }

            if (resultCallback != null) {
                parseStatusJson(jsonText);
            }
        }

        @Override
        public void onFailure(com.squareup.okhttp.Request request, IOException io) {
            ApiClient.logger.error("Asyn okhttp query failure and url is : " + request.url().getHost() + request.url().getPath());
            io.printStackTrace();
            notifyFailure();
        }

        @Override
        public void onResponse(Response response) throws IOException {
            int resultCode = response.code();
            ApiClient.logger.info("Asyn okhttp query returnd response and url is : " + response.request().url().getHost()
                    + response.request().url().getPath()
                    + "and result code is : " + resultCode);

            if (response.isSuccessful()) {
                handleResponse(response);
            } else {
                notifyFailure();
            }
        }
    }
}
