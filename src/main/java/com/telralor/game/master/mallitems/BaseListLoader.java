package com.telralor.game.master.mallitems;

import com.telralor.game.master.CallbackListener;
import com.telralor.game.master.GameSelection;
import com.telralor.game.master.NetRequest;
import com.telralor.game.master.account2.RoleInfo;
import com.telralor.game.master.catalog.SaleItem;
import com.telralor.game.util.params.ParamList;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * 列表加载器基类
 *
 * Subclasses give the url, the parameters and the parser; this class sends the request through
 * NetRequest, pages with "start"/"number" when the list is paged, and tells the listener when a
 * load has finished.
 */
public abstract class BaseListLoader {
    private static final Logger LOG = Logger.getLogger(BaseListLoader.class);

    private static final int DEFAULT_PAGE_SIZE = 20;

    /** 当前交易品（游戏、品类） */
    protected SaleItem saleItem;
    /** 当前角色（区服、阵营） */
    protected RoleInfo.RoleDetail role;

    private DataLoadListener listener;

    private int pageSize = DEFAULT_PAGE_SIZE;
    private boolean hasMore = true;
    private boolean loaded = false;
    // Each load gets a new serial; a reply for an older load is dropped.
    private int serial = 0;

    // 区间筛选, e.g. unit_price between min and max
    private String rangeKey = null;
    private String rangeMin = "";
    private String rangeMax = "";

    public void setSaleItem(SaleItem item) {
        this.saleItem = item;
        // This also updates the static GameSelection, where the loaders read game, category and
        // settings.
        GameSelection.select(item);
    }

    public void setRole(RoleInfo.RoleDetail role) {
        this.role = role;
    }

    public void setListener(DataLoadListener listener) {
        this.listener = listener;
    }

    public void setPageSize(int size) {
        this.pageSize = size;
    }

    /**
     * Range filter sent as key_min / key_max; an empty bound is not sent.
     */
    public void setSort(String key, String min, String max) {
        this.rangeKey = key;
        this.rangeMin = min == null ? "" : min;
        this.rangeMax = max == null ? "" : max;
    }

    /**
     * Drops the loaded items; the next load starts from the first page.
     */
    public void reset() {
        // Bumping serial first makes any in-flight reply inactive, so it cannot refill the cleared
        // list.
        serial++;
        clear();
        hasMore = true;
        loaded = false;
    }

    /**
     * @param refresh true 重新加载第一页, false 加载下一页（分页列表）
     */
    public void load(final boolean refresh) {
        // A next-page call after the last page sends no request but still notifies the listener,
        // reporting success.
        if (!refresh && loaded && !hasMore) {
            // 没有更多数据
            setSellerLoaded(true);
            return;
        }

        String url = buildUrl();
        // A page size of 0 or less turns paging off; start and number are then not sent.
        final boolean paged = isPaged() && getPageSize() > 0;
        // The next page starts at the current item count. For example, 40 items loaded with a page
        // size of 20 ask for start 40.
        final int start = (refresh || !paged) ? 0 : getCount();

        NetRequest request = new NetRequest(url, needLogin(), getRequestType());
        ParamList params = buildParams();
        if (params != null) {
            for (int i = 0; i < params.size(); ++i) {
                request.addParam(params.get(i).getName(), params.get(i).getValue());
            }
        }
        if (rangeKey != null) {
            if (rangeMin.length() > 0) {
                request.addParam(rangeKey + "_min", rangeMin);
            }
            if (rangeMax.length() > 0) {
                request.addParam(rangeKey + "_max", rangeMax);
            }
        }
        if (paged) {
            request.addParam("start", String.valueOf(start));
            request.addParam("number", String.valueOf(getPageSize()));
        }

        // Each request takes a new serial. isActive turns false once a newer load or a reset
        // changes serial.
        final int mySerial = ++serial;
        request.setListener(new CallbackListener() {
            @Override
            public boolean isActive() {
                return mySerial == serial;
            }

            @Override
            public void onCallback(Object sender, String result, boolean success) {
                boolean ok = false;
                if (success) {
                    // The list is cleared only when the reply arrives, so a refresh keeps the old
                    // items until then.
                    if (start == 0) {
                        clear();
                    }
                    int before = getCount();
                    ok = parseResponse(null, result);
                    // More pages are expected only after a full page. For example, asking for 20
                    // and getting 13 new items ends paging.
                    hasMore = paged && ok && (getCount() - before) >= getPageSize();
                } else {
                    LOG.warn("list request failed: " + result);
                }
                // This is called on failure too, so loaded becomes true. hasMore keeps its old
                // value after a failed request.
                setSellerLoaded(ok);
            }
        });
        request.send();
    }

    /**
     * 加载结束：记录状态并通知监听者
     */
    public void setSellerLoaded(boolean ok) {
        // loaded is set even when the listener is gone, so the no-more-data check in load still
        // works.
        loaded = true;
        if (listener != null && listener.isActive()) {
            listener.onDataLoaded(this, ok);
        }
    }

    public abstract int getCount();

    public abstract Object getItem(int index);

    protected abstract void clear();

    /**
     * @param json 已解析的对象, null 时解析 text
     */
    public abstract boolean parseResponse(JSONObject json, String text);

    protected abstract String buildUrl();

    protected abstract ParamList buildParams();

    protected int getPageSize() {
        return pageSize;
    }

    protected boolean isPaged() {
        return true;
    }

    /**
     * NetRequest.TYPE_GET or NetRequest.TYPE_POST
     */
    protected int getRequestType() {
        return NetRequest.TYPE_POST;
    }

    /**
     * Whether the request carries the session (accid/sid) of a logged-in user; the goods lists
     * are browsed without login, the loaders of a user's own data return true.
     */
    protected boolean needLogin() {
        return false;
    }
}
