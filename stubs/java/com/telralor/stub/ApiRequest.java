// Part of the stand-in for the app's backend (which can't be had here): one request to
// /mall/index.php/..., with its parameters in the order sent and the caller's session.
package com.telralor.stub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Collections;
import java.util.List;

public class ApiRequest {

    /** A refusal: the router answers {"status":0,"msg":message}. */
    public static class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public Refusal(String msg) {
            super(msg);
        }
    }

    /** A file sent in a multipart request (FileUploader): its form field, file name and bytes. */
    public static class Upload {
        public final String field;
        public final String fileName;
        public final byte[] data;

        Upload(String field, String fileName, byte[] data) {
            this.field = field;
            this.fileName = fileName;
            this.data = data;
        }
    }

    /** The files of a multipart request, in the order sent (empty for a plain form). */
    final List<Upload> files = new java.util.ArrayList<>();

    private final String endpoint;
    private final List<String[]> params;
    private final StubStore store;

    ApiRequest(String endpoint, List<String[]> params, StubStore store) {
        this.endpoint = endpoint;
        this.params = Collections.unmodifiableList(params);
        this.store = store;
    }

    /** The path after /mall/index.php/, as sent. */
    public String endpoint() {
        return endpoint;
    }

    /** Every {name, value} pair (query then body), in order; names may repeat or be "". */
    public List<String[]> params() {
        return params;
    }

    /** First value of name ("" is a real name), or null. */
    public String get(String name) {
        for (String[] p : params) {
            if (p[0].equals(name)) {
                return p[1];
            }
        }
        return null;
    }

    public String get(String name, String def) {
        String v = get(name);
        return v == null ? def : v;
    }

    public int getInt(String name, int def) {
        try {
            return Integer.parseInt(get(name, "").trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** The value, refusing the request when it is missing or empty. */
    public String require(String name) {
        String v = get(name);
        if (v == null || v.isEmpty()) {
            throw new Refusal("缺少参数" + (name.isEmpty() ? "" : ": " + name));
        }
        return v;
    }

    /** A parameter holding JSON text (e.g. "jsondata"), refusing the request when it isn't an object. */
    public JsonObject requireJson(String name) {
        try {
            return JsonParser.parseString(require(name)).getAsJsonObject();
        } catch (RuntimeException e) {
            if (e instanceof Refusal) {
                throw e;
            }
            throw new Refusal("参数格式错误: " + name);
        }
    }

    /** The live session named by accid + sid, or null when not logged in. */
    public StubStore.Session session() {
        return store.session(get("accid"), get("sid"));
    }

    /** The live session, refusing the request with "请先登录" when there is none. */
    public StubStore.Session requireLogin() {
        StubStore.Session s = session();
        if (s == null) {
            throw new Refusal("请先登录");
        }
        return s;
    }

    public List<Upload> files() {
        return files;
    }

    public StubStore store() {
        return store;
    }
}
