/*
 * Lays out a header tip, a ListView taking the remaining height, and a footer tip; both tips start
 * at height 0 and gone. Touch handling runs in two steps. onInterceptTouchEvent records the down
 * position and, once detectPull sees a move past touchSlop at the matching list edge, takes the
 * gesture from the list. onTouchEvent then grows the tip to half the finger distance, and on
 * release either calls setRefreshing or hides the tip. A refresh lasts until onRefreshComplete,
 * and while it lasts canPull blocks any new pull.
 */
package com.telralor.game.ui.component.pulltorefresh;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telralor.game.ui.component.PullRefreshMode;

/**
 * 可下拉刷新、上拉加载更多的列表：顶部提示条 + ListView + 底部提示条。
 * 拉动超过阈值后松手开始刷新，刷新结束由 onRefreshComplete 收起提示条。
 */
public class PullToRefreshListView extends LinearLayout {

    public interface OnRefreshListener {
        void onRefresh(PullRefreshMode.OnRefreshListener direction);
    }

    /** 拉动距离的一半作为提示条高度，超过这个高度松手即刷新 */
    private static final int TRIGGER_DP = 60;

    private final ListView listView;
    private final TextView headerView;
    private final TextView footerView;
    private final int touchSlop;
    /**
     * At density 3 the threshold is 180px, so the finger must travel 360px because the tip grows
     * at half the distance.
     */
    private final int triggerHeight;

    private PullToRefreshConfig.PullMode mode = PullToRefreshConfig.PullMode.PULL_FROM_START;
    private OnRefreshListener listener;
    /**
     * Direction of the refresh in progress, with None meaning idle. setRefreshing sets it, and
     * only onRefreshComplete clears it.
     */
    private PullRefreshMode.OnRefreshListener refreshing = PullRefreshMode.OnRefreshListener.None;

    /** 正在拉动的方向，None 表示没有拉动 */
    private PullRefreshMode.OnRefreshListener pulling = PullRefreshMode.OnRefreshListener.None;
    private float downY;
    /**
     * Latest tip height in px during a pull. It is compared with triggerHeight on release and
     * reset to 0 afterwards.
     */
    private int pullHeight;

    public PullToRefreshListView(Context context) {
        this(context, null);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        triggerHeight = (int) (TRIGGER_DP * context.getResources().getDisplayMetrics().density);

        headerView = createTipView(context);
        // Height 0 together with GONE keeps the tips out of the layout until showTip gives them a
        // height.
        addView(headerView, new LayoutParams(LayoutParams.MATCH_PARENT, 0));

        listView = new ListView(context);
        listView.setId(android.R.id.list);
        // Weight 1 gives the list all height the tips do not use, so a growing tip pushes the list
        // aside.
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        footerView = createTipView(context);
        addView(footerView, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
    }

    private static TextView createTipView(Context context) {
        TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.GRAY);
        tv.setVisibility(GONE);
        return tv;
    }

    public ListView getRefreshableView() {
        return listView;
    }

    public void setMode(PullToRefreshConfig.PullMode mode) {
        this.mode = mode;
    }

    public PullToRefreshConfig.PullMode getMode() {
        return mode;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public boolean isRefreshing() {
        return refreshing != PullRefreshMode.OnRefreshListener.None;
    }

    /**
     * 当前刷新的方向，没有刷新时为 None
     */
    public PullRefreshMode.OnRefreshListener getRefreshDirection() {
        return refreshing;
    }

    /**
     * 进入刷新状态并通知监听者（拉动松手或滚动到底自动加载时调用）
     */
    public void setRefreshing(PullRefreshMode.OnRefreshListener direction) {
        refreshing = direction;
        // Any direction other than Up shows the footer tip.
        if (direction == PullRefreshMode.OnRefreshListener.Up) {
            showTip(headerView, "正在刷新...", triggerHeight);
        } else {
            showTip(footerView, "正在加载...", triggerHeight);
        }
        // The tip is shown before the listener runs, so a listener that completes at once still
        // leaves the tips hidden.
        if (listener != null) {
            listener.onRefresh(direction);
        }
    }

    public void onRefreshComplete() {
        refreshing = PullRefreshMode.OnRefreshListener.None;
        hideTip(headerView);
        hideTip(footerView);
    }

    private void showTip(TextView tip, String text, int height) {
        tip.setText(text);
        // Changing the existing layout params height only takes effect after requestLayout.
        tip.getLayoutParams().height = height;
        tip.setVisibility(VISIBLE);
        tip.requestLayout();
    }

    private void hideTip(TextView tip) {
        tip.getLayoutParams().height = 0;
        tip.setVisibility(GONE);
        tip.requestLayout();
    }

    private boolean isListAtTop() {
        // With no rows or no laid-out children the list counts as both at top and at bottom, so an
        // empty list can be pulled either way the mode allows.
        if (listView.getCount() == 0 || listView.getChildCount() == 0) {
            return true;
        }
        // A first child whose top is at or below the padding means nothing is scrolled off above.
        return listView.getFirstVisiblePosition() == 0
                && listView.getChildAt(0).getTop() >= listView.getPaddingTop();
    }

    private boolean isListAtBottom() {
        int count = listView.getCount();
        if (count == 0 || listView.getChildCount() == 0) {
            return true;
        }
        View last = listView.getChildAt(listView.getChildCount() - 1);
        // The last row must be fully visible above the bottom padding.
        return listView.getLastVisiblePosition() == count - 1
                && last.getBottom() <= listView.getHeight() - listView.getPaddingBottom();
    }

    /**
     * 拉动距离超过 touchSlop 时，按方向和列表位置决定是否开始拉动
     */
    private void detectPull(float dy) {
        // dy is positive when the finger moves down. With touchSlop 24, dy 30 at the top in
        // PULL_FROM_START starts an Up pull; dy -30 would need BOTH and the list bottom.
        if (dy > touchSlop && mode.canPullDown() && isListAtTop()) {
            pulling = PullRefreshMode.OnRefreshListener.Up;
        } else if (-dy > touchSlop && mode.canPullUp() && isListAtBottom()) {
            pulling = PullRefreshMode.OnRefreshListener.Down;
        }
    }

    private boolean canPull() {
        return !isRefreshing() && mode != PullToRefreshConfig.PullMode.DISABLED;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While refreshing or disabled, every event passes to the list untouched.
        if (!canPull()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                // Each new gesture starts unpulled, clearing state left from an unfinished one.
                pulling = PullRefreshMode.OnRefreshListener.None;
                break;
            case MotionEvent.ACTION_MOVE:
                detectPull(ev.getY() - downY);
                break;
            default:
                break;
        }
        // Returning true once a pull is detected takes the rest of the gesture from the list, and
        // the list receives a cancel.
        return pulling != PullRefreshMode.OnRefreshListener.None;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!canPull()) {
            return super.onTouchEvent(ev);
        }
        int action = ev.getActionMasked();
        if (pulling == PullRefreshMode.OnRefreshListener.None) {
            // 列表没有接住的触摸（例如空列表）也从这里开始拉动
            if (action == MotionEvent.ACTION_DOWN) {
                downY = ev.getY();
            } else if (action == MotionEvent.ACTION_MOVE) {
                detectPull(ev.getY() - downY);
            }
            if (pulling == PullRefreshMode.OnRefreshListener.None) {
                // Claiming DOWN and MOVE keeps further events of a gesture the list did not
                // consume coming here, so a later move can still start a pull.
                return action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE;
            }
        }
        // Up means the finger moves down from the top, so down selects the header and uses dy as
        // is.
        boolean down = pulling == PullRefreshMode.OnRefreshListener.Up;
        TextView tip = down ? headerView : footerView;
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                // The tip takes half the distance, clamped at 0 when the finger goes back past its
                // start: a 200px drag gives a 100px tip.
                pullHeight = Math.max(0, (int) ((down ? dy : -dy) / 2));
                String text;
                if (pullHeight >= triggerHeight) {
                    text = down ? "松开刷新" : "松开加载更多";
                } else {
                    text = down ? "下拉刷新" : "上拉加载更多";
                }
                showTip(tip, text, pullHeight);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                PullRefreshMode.OnRefreshListener direction = pulling;
                // pulling is cleared before setRefreshing, so the next gesture starts fresh
                // whatever the listener does.
                pulling = PullRefreshMode.OnRefreshListener.None;
                // Only a release at or past the threshold refreshes; a cancel always hides the
                // tip.
                if (action == MotionEvent.ACTION_UP && pullHeight >= triggerHeight) {
                    setRefreshing(direction);
                } else {
                    hideTip(tip);
                }
                pullHeight = 0;
                break;
            default:
                break;
        }
        return true;
    }
}
