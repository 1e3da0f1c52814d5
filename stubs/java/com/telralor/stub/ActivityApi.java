// Part of the stand-in for the app's backend (which can't be had here): the discover tab's
// endpoints — the platform's activity list (Yingxiao), share-happy posts with their replies, and
// the joke list (also shown by the gold-groups page).
package com.telralor.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class ActivityApi {

    /** A share-happy post (faxian/share_happy) and its replies (faxian/discuss_share_happy). */
    public static class Post {
        public String shno;
        public String shareUuid;
        public String content;
        public int picCount;
        public final List<String> pics = new ArrayList<>();         // paths on this server
        public final List<Integer> picSizes = new ArrayList<>();    // bytes of each upload
        public final List<JsonObject> replies = new ArrayList<>();
        public String createDate;
    }

    private static final List<Post> posts = new ArrayList<>();      // newest last
    private static final List<String[]> jokes = new ArrayList<>();  // {title, content, add_time}

    static {
        jokes.add(new String[] {"打金日常", "老板：今天金币涨了吗？我：涨了，我的黑眼圈也涨了。", "2026-01-02 10:00:00"});
        jokes.add(new String[] {"代练趣事", "客户说上分要稳，我说放心，我稳稳地掉了两段。", "2026-01-01 09:00:00"});
    }

    static void register(StubServer server) {
        server.route("Yingxiao/list_yingxiao2", ActivityApi::listYingxiao);
        server.route("faxian/get_share_happy", ActivityApi::getShareHappy);
        server.route("faxian/share_happy", ActivityApi::shareHappy);
        server.route("faxian/discuss_share_happy", ActivityApi::discussShareHappy);
        server.route("faxian/get_joke", ActivityApi::getJoke);
    }

    public static synchronized List<Post> posts() {
        return new ArrayList<>(posts);
    }

    /** PromotionManager (ver): the activity rows of data/yingxiao/list_yingxiao2.json. */
    static JsonObject listYingxiao(ApiRequest req) {
        JsonObject list = StaticData.json("yingxiao/list_yingxiao2.json");
        JsonObject answer = ApiHandler.ok();
        for (String key : list.keySet()) {
            answer.add(key, list.get(key));
        }
        return answer;
    }

    /** A post of u, as faxian/share_happy stores it (tests seed older posts with it). */
    public static synchronized Post addPost(StubStore store, StubStore.User u, String content) {
        Post p = new Post();
        p.shno = "SH" + store.nextId();
        p.shareUuid = u.uuid;
        p.content = content;
        p.createDate = store.nowText();
        posts.add(p);
        return p;
    }

    /** ShareHappyFragment (start, number): posts newest first with their pictures and replies. */
    static synchronized JsonObject getShareHappy(ApiRequest req) {
        int start = req.getInt("start", 0);
        int number = req.getInt("number", 20);
        JsonArray items = new JsonArray();
        for (int i = posts.size() - 1 - start; i >= 0 && items.size() < number; i--) {
            Post p = posts.get(i);
            StubStore.User u = findUser(req, p.shareUuid);
            JsonObject o = new JsonObject();
            o.addProperty("shno", p.shno);
            o.addProperty("share_uuid", p.shareUuid);
            o.addProperty("isseller", u != null && u.seller ? 1 : 0);
            o.addProperty("credit", "0");
            o.addProperty("webname", u == null ? "" : u.nickname);
            o.addProperty("head_name", u == null ? "" : u.head);
            o.addProperty("content", p.content);
            o.addProperty("pic_count", p.pics.size());
            o.addProperty("like_count", 0);
            o.addProperty("reply_count", p.replies.size());
            o.addProperty("createdate", p.createDate);
            o.addProperty("shareTime", java.time.Duration.between(java.time.LocalDateTime.parse(p.createDate.replace(' ', 'T')),
                    req.store().now()).toMinutes());     // minutes ago, shown as 分钟前/小时前/昨天
            JsonArray pics = new JsonArray();
            for (String pic : p.pics) {
                JsonObject po = new JsonObject();
                po.addProperty("pic_url", StubServer.start().getBaseUrl() + pic);
                pics.add(po);
            }
            o.add("pics", pics);
            JsonArray replies = new JsonArray();
            p.replies.forEach(replies::add);
            o.add("replyarray", replies);
            items.add(o);
        }
        JsonObject answer = ApiHandler.ok();
        answer.add("items", items);
        return answer;
    }

    /**
     * ShareHappyHelper (login): jsondata {share_uuid, content, pic_count} → shno. The pictures come
     * after, one upload each, under the post's shno.
     */
    static synchronized JsonObject shareHappy(ApiRequest req) {
        StubStore.User u = req.requireLogin().user;
        JsonObject j = req.requireJson("jsondata");
        String content = j.has("content") ? j.get("content").getAsString().trim() : "";
        if (content.isEmpty()) {
            return ApiHandler.fail("分享内容不能为空");
        }
        Post p = addPost(req.store(), u, content);
        p.picCount = j.has("pic_count") ? j.get("pic_count").getAsInt() : 0;
        JsonObject answer = ApiHandler.ok();
        answer.addProperty("msg", "分享成功");
        answer.addProperty("shno", p.shno);
        return answer;
    }

    /**
     * PicUpload (login, multipart; SellApi's attachment/upload_product_pic with game "sharehappy",
     * dbno = shno, userfile): one picture of my post, at most 9 → pic_id, pic_url.
     */
    static synchronized JsonObject uploadSharePic(ApiRequest req) {
        StubStore.User u = req.requireLogin().user;
        String shno = req.require("dbno");
        Post post = null;
        for (Post p : posts) {
            if (p.shno.equals(shno) && p.shareUuid.equals(u.uuid)) {
                post = p;
            }
        }
        if (post == null) {
            return ApiHandler.fail("分享不存在");
        }
        if (req.files().isEmpty() || req.files().get(0).data.length == 0) {
            return ApiHandler.fail("请选择图片");
        }
        if (post.pics.size() >= 9) {
            return ApiHandler.fail("图片不能超过9张");
        }
        String id = String.valueOf(req.store().nextId());
        post.pics.add("/upload/sharehappy/" + shno + "_" + id + ".jpg");    // served as a placeholder picture
        post.picSizes.add(req.files().get(0).data.length);
        JsonObject answer = ApiHandler.ok();
        answer.addProperty("pic_id", id);
        answer.addProperty("pic_url", post.pics.get(post.pics.size() - 1));
        return answer;
    }

    /**
     * ShareHappyFragment (login): shno, type (0 a like with no content, 1 a text reply),
     * reply_uuid, reply_webname, reply_content.
     */
    static synchronized JsonObject discussShareHappy(ApiRequest req) {
        req.requireLogin();
        String shno = req.require("shno");
        String content = req.get("reply_content", "").trim();
        Post post = null;
        for (Post p : posts) {
            if (p.shno.equals(shno)) {
                post = p;
            }
        }
        if (post == null) {
            return ApiHandler.fail("分享不存在");
        }
        if (content.isEmpty() && !"0".equals(req.get("type", ""))) {
            return ApiHandler.fail("回复内容不能为空");
        }
        JsonObject r = new JsonObject();
        r.addProperty("type", req.get("type", "0"));
        r.addProperty("reply_uuid", req.get("reply_uuid", ""));
        r.addProperty("reply_webname", req.get("reply_webname", ""));
        r.addProperty("reply_content", content);
        r.addProperty("createdate", req.store().nowText());
        post.replies.add(r);
        return ApiHandler.ok();
    }

    /** JokeListPage, JokeListView, MyselfTuanView (start, number) → items[] {title, content, add_time}. */
    static synchronized JsonObject getJoke(ApiRequest req) {
        int start = req.getInt("start", 0);
        int number = req.getInt("number", 20);
        JsonArray items = new JsonArray();
        for (int i = start; i < jokes.size() && items.size() < number; i++) {
            JsonObject o = new JsonObject();
            o.addProperty("title", jokes.get(i)[0]);
            o.addProperty("content", jokes.get(i)[1]);
            o.addProperty("add_time", jokes.get(i)[2]);
            items.add(o);
        }
        JsonObject answer = ApiHandler.ok();
        answer.add("items", items);
        return answer;
    }

    private static StubStore.User findUser(ApiRequest req, String uuid) {
        for (StubStore.User u : req.store().users()) {
            if (u.uuid.equals(uuid)) {
                return u;
            }
        }
        return null;
    }
}
