/*
 * Builds and drives a feed of user posts for a host FragmentRoot, which needs setFragment, then
 * getRootView, then lazyLoad before the feed appears. lazyLoad wires the header and requests the
 * first 100 posts. Server JSON goes through parseShares into ShareInfo objects appended to the
 * shared shares list. refreshList then creates the pull-to-refresh list with a ShareAdapter on its
 * first call, or notifies the adapter on later calls. Each row offers a like, a text reply,
 * picture previews, a system share and, for sellers, a shop link; likes and replies are posted to
 * the server and, on success, added to the local list without refetching. Actions that leave the
 * screen set pendingRefresh so that onResume reloads the feed from the start.
 */
package com.telralor.game.ui.faxian;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telralor.game.CommonFragmentActivity;
import com.telralor.game.GameApp;
import com.telralor.game.analytics.Analytics;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.cn.R;
import com.telralor.game.master.account2.UserInfo;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.master.seller.LocalSellerInfo;
import com.telralor.game.roots.FragmentRoot;
import com.telralor.game.ui.common.TextStyleUtil;
import com.telralor.game.ui.common.VerticalScrollTextView;
import com.telralor.game.ui.common.view.LoadingImageView;
import com.telralor.game.ui.component.PullRefreshController;
import com.telralor.game.ui.component.PullRefreshMode;
import com.telralor.game.ui.component.pulltorefresh.PullToRefreshConfig;
import com.telralor.game.ui.component.pulltorefresh.PullToRefreshListView;
import com.telralor.game.ui.login.LoginActivity;
import com.telralor.game.ui.personalshop.PersonalShopFragment;
import com.telralor.game.ui.user.PersonalHeadSetFgt;
import com.telralor.game.util.DeviceUtil;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.ResponseUtil;
import com.telralor.game.util.ShareHelper;
import com.telralor.game.util.params.ParamList;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareHappyFragment {

    /**
     * Event name under which reportUsage logs each list fill to Analytics.
     */
    private static final String usageEventName = "fanXianUseage";

    /**
     * Host fragment that supplies the Activity, the loading overlay and the active state; set
     * through setFragment before any other method, since nearly every method dereferences it.
     */
    FragmentRoot fragment;
    /**
     * One post in the feed, filled from one JSON object by parse; isSeller 1 marks an author with
     * a shop, and the three lists stay null until parse or submitDiscuss gives them an entry.
     */
    public class ShareInfo {
        public String shopNo;
        public String shareUuid = "";
        public int isSeller = 0;
        public String credit = "";
        public String webName;
        public String headName = "";
        public String content = "";
        public int picCount = 0;
        public int likeCount = 0;
        public int replyCount = 0;
        public int shareMinutes = 0;
        public String createDate = "";
        public ArrayList<String> picUrls;
        public ArrayList<ReplyInfo> likers;
        public ArrayList<ReplyInfo> replies;

        /**
         * True when one of the post's likes carries the current user's uuid; bindItem then shows
         * the liked icon and removes the like listener.
         */
        public boolean likedByMe = false;

        /**
         * Copies scalar fields by key, substitutes defaults for an empty name and avatar, then
         * splits replyarray into likes and text replies. It returns true on every path, and the
         * context argument is not read. Pictures are appended to any existing list, so calling
         * parse again on the same object adds them a second time rather than replacing them.
         */
        public boolean parse(Context context, JSONObject j) {
            this.shopNo = JsonUtil.getString(j, "shno");
            this.shareUuid = JsonUtil.getString(j, "share_uuid");
            this.isSeller = JsonUtil.getInt(j, "isseller");
            this.credit = JsonUtil.getString(j, "credit");
            this.webName = JsonUtil.getString(j, "webname");
            if (this.webName.isEmpty()) {
                this.webName = "外星人";
            }
            this.headName = JsonUtil.getString(j, "head_name");
            // head_def is the fallback drawable name; bindItem resolves headName through
            // DeviceUtil.getResourceId.
            if (this.headName.isEmpty()) {
                this.headName = "head_def";
            }
            this.content = JsonUtil.getString(j, "content");
            this.picCount = JsonUtil.getInt(j, "pic_count");
            this.likeCount = JsonUtil.getInt(j, "like_count");
            this.replyCount = JsonUtil.getInt(j, "reply_count");
            // shareTime holds the post's age in minutes, which bindItem turns into a relative
            // label.
            this.shareMinutes = JsonUtil.getInt(j, "shareTime");
            this.createDate = JsonUtil.getString(j, "createdate");
            JSONArray arrPic = JsonUtil.getArray(j, "pics");
            // A missing or empty pics array leaves picUrls null, which bindItem treats as a post
            // with no pictures.
            if (arrPic != null && arrPic.length() > 0) {
                if (this.picUrls == null) {
                    this.picUrls = new ArrayList<>();
                }
                for (int i = 0; i < arrPic.length(); i++) {
                    JSONObject j_pic = JsonUtil.getObject(arrPic, i);
                    this.picUrls.add(JsonUtil.getString(j_pic, "pic_url"));
                }
            }
            JSONArray arrReply = JsonUtil.getArray(j, "replyarray");
            if (arrReply != null && arrReply.length() > 0) {
                // replies is created as soon as replyarray has any entry, even if every entry is a
                // like, so it can end up as an empty, non-null list that bindItem still shows.
                if (this.replies == null) {
                    this.replies = new ArrayList<ShareHappyFragment.ReplyInfo>();
                }
                for (int i = 0; i < arrReply.length(); i++) {
                    ReplyInfo r = new ReplyInfo();
                    JSONObject j_reply = JsonUtil.getObject(arrReply, i);
                    // The type arrives as a string and must be a decimal integer; otherwise
                    // Integer.valueOf throws NumberFormatException, which neither parse nor
                    // parseShares catches, since parseShares handles only JSONException.
                    r.type = Integer.valueOf(JsonUtil.getString(j_reply, "type"));
                    r.replyUuid = JsonUtil.getString(j_reply, "reply_uuid");
                    r.replyWebName = JsonUtil.getString(j_reply, "reply_webname");
                    r.replyContent = JsonUtil.getString(j_reply, "reply_content");
                    r.createDate = JsonUtil.getString(j_reply, "createdate");

                    // Compared against the logged-in account's uuid, reached through the outer
                    // fragment, so setFragment must have run before any response is parsed.
                    if (r.replyUuid.equals(GameApp.getAccountManager(ShareHappyFragment.this.fragment.getActivity()).getUserInfo().getUuid())
                        && r.type == 0) {
                        this.likedByMe = true;
                    }

                    // type 0 is a "like", anything else is a text reply
                    if (r.type == 0) {
                        if (this.likers == null) {
                            this.likers = new ArrayList<ShareHappyFragment.ReplyInfo>();
                        }
                        this.likers.add(r);
                    } else {
                        if (this.replies == null) {
                            this.replies = new ArrayList<ShareHappyFragment.ReplyInfo>();
                        }
                        this.replies.add(r);
                    }
                }
            }
            return true;
        }
    }

    /**
     * One like (type 0) or text reply (any other type) on a post; createDate stays empty for
     * entries added locally by submitDiscuss.
     */
    public class ReplyInfo {
        public int type;
        public String replyUuid;
        public String replyWebName;
        public String replyContent;
        public String createDate;

    }

    /**
     * Inflated once by getRootView and reused; setupViews, refreshUserInfo and refreshList all
     * look up their child views in it.
     */
    View rootView;
    /**
     * Backing data for ShareAdapter; parseShares appends to it, and reloadShares clears it first
     * when reloading from the top.
     */
    ArrayList<ShareInfo> shares = new ArrayList<>();
    ShareAdapter adapter;
    /**
     * Created on the first refreshList call, so it stays null until the first feed response has
     * been parsed.
     */
    PullRefreshController refreshController = null;

    /**
     * Ids of the nine cells of the multi-picture grid in the order bindItem fills them; cell i
     * shows picture i.
     */
    static private int[] picViewIds = {
            R.id.view_0,
            R.id.view_1,
            R.id.view_2,
            R.id.view_3,
            R.id.view_4,
            R.id.view_5,
            R.id.view_6,
            R.id.view_7,
            R.id.view_8,
    };

    void setFragment(FragmentRoot f) {
        this.fragment = f;
    }

    /**
     * Inflated without a parent on the first call and cached; lazyLoad depends on this having run,
     * since setupViews reads rootView directly.
     */
    public View getRootView() {
        if (this.rootView == null) {
            this.rootView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.share_happy_fgt, null);
        }
        return this.rootView;
    }

    /**
     * Guards lazyLoad so views are wired and the first page is requested only once per instance.
     */
    boolean loaded = false;
    public void lazyLoad() {
        if (!this.loaded ) {
            setupViews();
            // First page: 100 posts from offset 0, shown behind the host's loading overlay.
            fetchShares(0, 100);
            this.loaded = true;
        }
    }

    /**
     * Fills the user header, wires the publish and avatar buttons, and starts the scrolling notice
     * banner.
     */
    void setupViews() {

        refreshUserInfo();

        LinearLayout lay = (LinearLayout) this.rootView.findViewById(R.id.share_happy_ll);
        lay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPublish();
                // Set after the publish screen or its login prompt opens, so the feed reloads on
                // return.
                ShareHappyFragment.this.pendingRefresh = true;
            }
        });

         ImageView headIv = (ImageView) this.rootView.findViewById(R.id.personal_head_iv);
        headIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonFragmentActivity.startForResult(fragment.getActivity(), fragment, 0, PersonalHeadSetFgt.class.getName(), null);
                // The avatar picker can change the header image, so the flag makes onResume reload
                // after it.
                ShareHappyFragment.this.pendingRefresh = true;
            }
        });

        ArrayList<String> broadcasts = new ArrayList<>();
        broadcasts.add("为了保障老板的安全，请不要私下交易！");
        broadcasts.add("举报私下交易，平台有大奖");

        // The list is built just above with two fixed notices, so the banner is shown and scrolled
        // every time setupViews runs.
        if (broadcasts.size() > 0) {
            this.rootView.findViewById(R.id.broadcast_ll).setVisibility(View.VISIBLE);
            VerticalScrollTextView tv = (VerticalScrollTextView) this.rootView.findViewById(R.id.broadcast_tv);
            tv.setList(broadcasts);
            tv.startScroll();
        }
    }

    /**
     * Shows the logged-in user's nickname and avatar drawable, or a not-logged-in label with the
     * default avatar; called at setup and on every onResume, so a login or avatar change appears
     * on return.
     */
    void refreshUserInfo() {
        TextView nickTv = this.rootView.findViewById(R.id.personal_nickname);
        ImageView headIv = (ImageView) this.rootView.findViewById(R.id.personal_head_iv);
        if (GameApp.getLoginManager(this.fragment.getActivity()).isLoggedIn()) {
            UserInfo user = GameApp.getAccountManager(this.fragment.getActivity()).getUserInfo();
            nickTv.setText(user.nickname);
            headIv.setImageResource(DeviceUtil.getResourceId(this.fragment.getActivity(), "drawable", user.headImage));
        } else {
            nickTv.setText("未登录");
            headIv.setImageResource(DeviceUtil.getResourceId(this.fragment.getActivity(), "drawable", "head_def"));
        }

    }

    /**
     * Requests count posts from offset start for the initial load; unlike reloadShares, it shows
     * the host's loading overlay rather than the pull indicator.
     */
    void fetchShares(int start, int count) {
        this.fragment.showLoading(true, false);
        String strUrl = ApiClient.httpsBaseUrl + "/mall/index.php/faxian/get_share_happy/";
        ParamList params = new ParamList();
        params.addParam("start", String.valueOf(start));
        params.addParam("number", String.valueOf(count));
        ApiClient client = GameApp.getApiClient(this.fragment.getActivity());
        client.post3(strUrl, params, false, new ApiClient.StringCallback() {
            @Override
            public void onSuccess(String data) {
                // The body is parsed only when hideLoading returns true; otherwise the response is
                // dropped.
                if (fragment.hideLoading()) {
                    ShareHappyFragment.this.parseShares(data);
                }
            }

            // On this path only the overlay is removed; shares and the list are left as they were.
            @Override
            public void onResult(int iCode, String description) {
                fragment.hideLoading();
            }
        });
    }

    /**
     * Appends one ShareInfo per item when the response passes ResponseUtil.isSuccess, then calls
     * refreshList even when it does not, so the list and analytics still update. A malformed body
     * or a missing items array raises JSONException, which is printed and skips refreshList.
     */
    void parseShares(String data) {
        try {
            JSONObject j = new JSONObject(data);
            if (ResponseUtil.isSuccess(j, null)) {
                JSONArray arr = j.getJSONArray("items");
                int n = arr.length();
                for (int i = 0; i < n; i ++) {
                    JSONObject j_part = arr.getJSONObject(i);
                    ShareInfo share = new ShareInfo();
                    share.parse(this.fragment.getActivity(), j_part);
                    this.shares.add(share);
                }
            }
            refreshList();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The first call builds the pull controller and the adapter, and later calls only notify the
     * adapter; both paths then log usage.
     */
    void refreshList() {
        if (this.refreshController == null) {
            PullToRefreshListView listView = (PullToRefreshListView) this.rootView.findViewById(R.id.joke_item_pull_list);
            this.refreshController = new PullRefreshController(listView) {
                @Override
                public void onRefresh(PullRefreshMode.OnRefreshListener refreshMode) {
                    // Pulls in either direction reach reloadShares, which reads the controller's
                    // mode to choose between reloading and appending.
                    ShareHappyFragment.this.reloadShares(false);
                }
            };
            // Both pull directions are enabled while the controller's own load-more stays off, so
            // appending is done by reloadShares instead.
            this.refreshController.setMode(PullToRefreshConfig.PullMode.BOTH);
            this.refreshController.setInitialIndex(0);
            this.refreshController.setLoadMoreEnabled(false);
            this.adapter = new ShareAdapter();
            this.refreshController.setAdapter(this.adapter);
        } else {
            this.adapter.notifyDataSetChanged();
        }

        reportUsage();
    }

    /**
     * Requests up to 100 posts. A resume or Up mode asks from offset 0 and clears shares on
     * success; any other mode asks from the current count and appends. Example: with 100 posts
     * loaded, a pull in a non-Up mode sends start=100 and number=100.
     */
    private void reloadShares(boolean fromOnResume) {
        String strUrl = ApiClient.httpsBaseUrl + "/mall/index.php/faxian/get_share_happy/";
        // count first holds the number of posts already loaded, and is then reused as the page
        // size.
        int count = this.shares.size();
        int start = 0;
        // A resume or a pull-down reloads from the top; a pull-up appends after the loaded items
        if (fromOnResume || this.refreshController.getRefreshMode() == PullRefreshMode.OnRefreshListener.Up) {
            start = 0;
        } else {
            start = count;
        }

        count = 100;

        ParamList params = new ParamList();
        params.addParam("start", String.valueOf(start));
        params.addParam("number", String.valueOf(count));
        ApiClient client = GameApp.getApiClient(this.fragment.getActivity());
        client.post3(strUrl, params, false, new ApiClient.StringCallback() {
            @Override
            public void onSuccess(String data) {
                // Responses that arrive after the host becomes inactive are dropped, along with
                // the refresh indicator update.
                if (fragment.isActive()) {
                    // The mode is read again when the response arrives rather than reused from the
                    // request.
                    PullRefreshMode.OnRefreshListener refresh_mode = refreshController != null ? refreshController.getRefreshMode() : null;
                    if (fromOnResume || refresh_mode == PullRefreshMode.OnRefreshListener.Up) {
                        // Cleared only once a response arrives, so the old items stay visible
                        // while the request runs.
                        ShareHappyFragment.this.shares.clear();
                    }
                    ShareHappyFragment.this.parseShares(data);
                    // refreshList, called inside parseShares, creates refreshController on the
                    // first fill, so it is set by this point whenever the body parses.
                    refreshController.onRefreshComplete();
                }
            }

            @Override
            public void onResult(int iCode, String description) {
                // On any other outcome the pull indicator is stopped without touching shares.
                if (fragment.isActive() && refreshController != null) {
                    refreshController.onRefreshComplete();
                }
            }
        });
    }

    /**
     * Logs one event per list fill, tagged normal when the controller's mode is None and refresh
     * for every other mode.
     */
    private void reportUsage() {
        if (fragment.isActive()) {
            HashMap<String, String> map = new HashMap<>();

            if (this.refreshController != null && this.refreshController.getRefreshMode() == PullRefreshMode.OnRefreshListener.None) {
                map.put("showShareInfo", "normal");
            } else {
                map.put("showShareInfo", "refresh");
            }

            Analytics.getInstance().onEvent(fragment.getActivity(), usageEventName, map);
        }
    }

    /**
     * Binds each ShareInfo to a row view; rows are reused through convertView, so bindItem resets
     * every view state it sets, such as listeners, visibility and the input text.
     */
    private class ShareAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return ShareHappyFragment.this.shares.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private View inflateItemView() {
            View rootView = LayoutInflater.from(ShareHappyFragment.this.fragment.getActivity()).inflate(R.layout.share_happy_listitem, null);
            return rootView;
        }

        /**
         * Fills one row in order: header and shop link, relative time, content, the share, like
         * and reply controls, pictures, then the like and reply summaries.
         */
        private void bindItem(View convertView, int position) {
            final ShareInfo share = ShareHappyFragment.this.shares.get(position);
            ImageView iv = (ImageView) convertView.findViewById(R.id.share_head_iv);
            iv.setImageResource(DeviceUtil.getResourceId(ShareHappyFragment.this.fragment.getActivity(), "drawable", share.headName));
            TextView gotoShop = (TextView) convertView.findViewById(R.id.goto_shop_tv);

            // Non-seller rows also clear the listener, because a recycled row may still carry a
            // seller's listener.
            if (share.isSeller == 1) {
                LinearLayout shopLay = (LinearLayout) convertView.findViewById(R.id.goto_personal_shop_ll);
                shopLay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openPersonalShop(share);
                    }
                });
                gotoShop.setVisibility(View.VISIBLE);
            } else {
                convertView.findViewById(R.id.goto_personal_shop_ll).setOnClickListener(null);
                gotoShop.setVisibility(View.GONE);
            }

            TextView tv = (TextView) convertView.findViewById(R.id.share_webname_tv);
            tv.setText(share.webName);

            tv = (TextView) convertView.findViewById(R.id.share_time_tv);
            {
                // Relative time from shareMinutes: 45 gives a 45-minutes label and 150 gives a
                // 2-hours label (150/60). 2000 gives days 1, which shows the yesterday label, and
                // 3000 gives days 2, which shows createDate.
                if (share.shareMinutes < 60) {
                    String strTime = String.format("%d分钟前", share.shareMinutes);
                    tv.setText(strTime);
                } else if (share.shareMinutes < 1440) {
                    String strTime = String.format("%d小时前", share.shareMinutes / 60);
                    tv.setText(strTime);
                } else {
                    int days = share.shareMinutes / 60/24;
                    if (days == 1) {
                        tv.setText("昨天");
                    } else {
                        tv.setText(share.createDate);
                    }
                }
            }

            tv = (TextView) convertView.findViewById(R.id.share_content_tv);
            tv.setText(share.content);

            iv = (ImageView) convertView.findViewById(R.id.share_iv);
            // Shares the post text together with its first picture URL, or an empty string when
            // the post has no pictures.
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String picUrl = "";
                    if (share.picUrls != null && share.picUrls.size() > 0) {
                        picUrl = share.picUrls.get(0);
                    }
                    ShareHelper.shareDefault(ShareHappyFragment.this.fragment.getActivity(),
                            "乐趣圈", share.content, ShareHelper.ShareMedia.fromText(picUrl), null);
                }
            });

            iv = (ImageView) convertView.findViewById(R.id.like_iv);
            // Liked posts show the filled icon and have no click listener, so a user can like a
            // post only once from this list.
            if (!share.likedByMe) {
                iv.setImageResource(R.drawable.nnk);
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submitDiscuss(share, 0, "");
                    }
                });
            } else {
                iv.setImageResource(R.drawable.nnm);
                iv.setOnClickListener(null);
            }

            final EditText edt = (EditText) convertView.findViewById(R.id.discuss_Et);
            // Cleared on each bind so typed text does not carry over to another post when the row
            // is reused.
            edt.setText("");

            Button btn = (Button) convertView.findViewById(R.id.send_discuss_btn);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String txt = edt.getText().toString();
                    // Non-empty text is posted as a type 1 reply and empty input shows a toast;
                    // the box is cleared in both cases.
                    if (txt != null && txt.length() > 0) {
                        submitDiscuss(share, 1, txt);
                    } else {
                        ToastUtil.show(ShareHappyFragment.this.fragment.getActivity(), "没写任何内容！");
                    }
                    edt.setText("");
                }
            });

            iv = (ImageView) convertView.findViewById(R.id.discuss_iv);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Simulate a tap on the input box so it takes focus
                    edt.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN,
                            edt.getLeft()+5, edt.getTop()+5, 0));
                    edt.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                            edt.getLeft()+5, edt.getTop()+5, 0));
                }
            });

             View lay_one_pic = convertView.findViewById(R.id.one_pic_ll);
            View lay_multi_pic = convertView.findViewById(R.id.multi_pic_ll);

            // Uses the single centered picture layout when the server count is 1 and URLs were
            // parsed; tapping it opens the preview at the first picture.
            if (share.picCount == 1 && share.picUrls != null) {
                lay_one_pic.setVisibility(View.VISIBLE);
                lay_multi_pic.setVisibility(View.GONE);
                LoadingImageView imageView = (LoadingImageView) lay_one_pic.findViewById(R.id.pic_view);
                imageView.loadImage(share.picUrls.get(0), true);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LoadingImageView.showPreview(fragment, share.picUrls.toArray(new String[0]), 0, true);
                    }
                });
            }
            else if (share.picCount > 1 && share.picUrls != null) {
                lay_one_pic.setVisibility(View.GONE);
                lay_multi_pic.setVisibility(View.VISIBLE);

                // The grid math uses the parsed URL count, not picCount. Example: 5 pictures give
                // fullcount 1 and lastone 2, so cells 0-4 show pictures, cell 5 is INVISIBLE to
                // complete the second row, and cells 6-8 are GONE. With 6 pictures lastone is 0,
                // so cells 6-8 are GONE.
                int piccount = share.picUrls.size();
                int fullcount = piccount / 3;
                int lastone = piccount % 3;

                // Exactly nine cells are walked, so URLs past the ninth get no grid cell but are
                // still passed to the preview.
                for (int i = 0; i < 9; ++i) {
                    View lay = lay_multi_pic.findViewById(picViewIds[i]);
                    LoadingImageView imageView = (LoadingImageView) lay.findViewById(R.id.pic_view);
                    if (i < piccount) {
                        lay.setVisibility(View.VISIBLE);
                        imageView.loadImage(share.picUrls.get(i), true);
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                        // Copied to a final local so each cell's preview opens at its own picture.
                        final int index = i;
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                LoadingImageView.showPreview(fragment, share.picUrls.toArray(new String[0]), index, true);
                            }
                        });
                    } else {
                        // Empty cells in a partly filled last row keep their space
                        if (lastone > 0 && i < (fullcount+1)*3) {
                            lay.setVisibility(View.INVISIBLE);
                        } else {
                            lay.setVisibility(View.GONE);
                        }
                    }
                }
            } else {
                lay_one_pic.setVisibility(View.GONE);
                lay_multi_pic.setVisibility(View.GONE);
            }

            tv = (TextView) convertView.findViewById(R.id.like_person_tv);
            // Liker names are joined with '、' and followed by the count, and the joined names are
            // highlighted in light blue. Example: likers A and B give "A、B 2..." with "A、B"
            // highlighted.
            if (share.likers != null) {
                tv.setVisibility(View.VISIBLE);
                StringBuilder sb = new StringBuilder();
                int count = share.likers.size();
                for (int i = 0; i < count; ++i) {
                    if (i != 0) {
                        sb.append('、');
                    }
                    sb.append(share.likers.get(i).replyWebName);
                }
                TextStyleUtil.setHighlightText(tv, sb.toString() + " " + String.valueOf(count) + "能友觉得很赞", sb.toString(), tv.getResources().getColor(R.color.lightblue));
            } else {
                tv.setVisibility(View.GONE);
            }

            tv = (TextView) convertView.findViewById(R.id.discuss_person_tv);
            // Each reply becomes one line of the form name: content, with lines separated by CRLF.
            if (share.replies != null) {
                tv.setVisibility(View.VISIBLE);
                StringBuilder sb = new StringBuilder();
                int count = share.replies.size();
                for (int i = 0; i < count; ++i) {
                    if (i != 0) {
                        sb.append("\r\n");
                    }

                        ReplyInfo r = share.replies.get(i);
                        sb.append(r.replyWebName + ": " + r.replyContent);
                }
                tv.setText(sb.toString());
            } else {
                tv.setVisibility(View.GONE);
            }

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A view is inflated only when none is offered for reuse; binding runs every time.
            if (convertView == null) {
                convertView = this.inflateItemView();
            }
            this.bindItem(convertView, position);
            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        /**
         * Posts a like (type 0, empty content) or a text reply (type 1) for the post's shno under
         * the current user. Without a login it opens the login screen and flags a pending refresh
         * instead. On success the entry is added locally and the adapter is notified, so the row
         * updates without a refetch; on failure only a toast is shown.
         */
        void submitDiscuss(final ShareInfo share, final int type, final String content) {
            if (!GameApp.getLoginManager(ShareHappyFragment.this.fragment.getActivity()).isLoggedIn()) {
                ToastUtil.show(fragment.getActivity(), "请先登录");
                LoginActivity.startLogin(fragment.getActivity(), fragment);
                ShareHappyFragment.this.pendingRefresh = true;
                return;
            }

            ShareHappyFragment.this.fragment.showLoading(true, false);

            String strUrl = ApiClient.httpsBaseUrl + "/mall/index.php/faxian/discuss_share_happy/";
            ShareHappyFragment.this.shares.size();
            ParamList params = new ParamList();
            params.addParam("shno", share.shopNo);
            params.addParam("type", String.valueOf(type));
            // user is read once and reused in the callback, so the local entry matches what was
            // sent.
            final UserInfo user = GameApp.getAccountManager(ShareHappyFragment.this.fragment.getActivity()).getUserInfo();
            params.addParam("reply_uuid", user.getUuid());
            params.addParam("reply_webname", user.getDisplayName());
            params.addParam("reply_content", content);
            ApiClient client = GameApp.getApiClient(ShareHappyFragment.this.fragment.getActivity());
            client.post2(strUrl, params, true, new ApiClient.ResultCallback() {
                @Override
                public void onResult(int iCode, String description) {
                    ShareHappyFragment.this.fragment.hideLoading();
                    if (iCode != ApiClient.ResultCallback.CODE_SUCCESS) {
                        ToastUtil.show(ShareHappyFragment.this.fragment.getActivity(), "失败!");
                    } else {
                        ReplyInfo reply = new ReplyInfo();
                        reply.type = type;
                        reply.replyUuid = user.getUuid();
                        reply.replyWebName = user.getDisplayName();
                        reply.replyContent = content;
                        reply.createDate = "";
                        if (type == 0) {
                            if (share.likers == null) {
                                share.likers = new ArrayList<>();
                            }
                            share.likers.add(reply);
                            // Marks the post as liked so the next bind shows the filled icon and
                            // drops the like listener.
                            share.likedByMe = true;
                        } else {
                            if (share.replies == null) {
                                share.replies = new ArrayList<>();
                            }
                            share.replies.add(reply);
                        }
                        ShareHappyFragment.this.adapter.notifyDataSetChanged();
                    }
                }
            });
        }

        /**
         * Opens the author's shop page with seller info built from the post; the seller uuid comes
         * from share_uuid, and the page is asked to show all goods.
         */
        void openPersonalShop(ShareInfo share) {
            Intent intent = new Intent();
            LocalSellerInfo seller = new LocalSellerInfo();
            seller.webName = share.webName;
            seller.uuid = share.shareUuid;
            seller.credit = share.credit;
            seller.avatarName = share.headName;
            intent.putExtra(PersonalShopFragment.EXTRA_SELLER_INFO, seller);
            intent.putExtra(PersonalShopFragment.EXTRA_SHOW_ALL_GOODS, true);
            CommonFragmentActivity.startForResult(fragment.getActivity(), fragment, 0,
                    PersonalShopFragment.class.getName(), intent);

        }
    }

    /**
     * Without a login it shows a prompt and the login screen; otherwise it opens PublishHappyFgt.
     * The caller sets pendingRefresh in both cases.
     */
    void openPublish() {
        if (!GameApp.getLoginManager(this.fragment.getActivity()).isLoggedIn()) {
            ToastUtil.show(fragment.getActivity(), "请先登录");
            LoginActivity.startLogin(fragment.getActivity(), fragment);
        } else {
            CommonFragmentActivity.startFragment(fragment.getActivity(), PublishHappyFgt.class.getName());
        }
    }

    /**
     * Set by actions that leave this screen (publishing, the avatar picker, the login prompt) and
     * consumed by onResume.
     */
    boolean pendingRefresh = false;
    /**
     * Reloads from the top once when flagged, clearing the flag, and refreshes the user header on
     * every call.
     */
    public void onResume() {
        if (this.pendingRefresh) {
            reloadShares(true);
            this.pendingRefresh = false;
        }
        refreshUserInfo();
    }
}
