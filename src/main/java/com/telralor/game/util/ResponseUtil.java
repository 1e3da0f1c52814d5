/*
 * Static helpers shared by the screens. isSuccess and getMessage read a server reply either from
 * an already parsed JSONObject or from its raw text through the private parse, so callers can pass
 * whichever they hold. The format methods turn hour and second counts into display strings, and
 * formatFinish falls back to formatTime when there is no unit. The url, live room, dial and sms
 * helpers each build an Intent and go through start, which turns a missing handler into a log
 * entry and a toast instead of an exception.
 */
package com.telralor.game.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.HashUtil;
import com.telralor.game.chongnengbase.ToastUtil;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.regex.Pattern;

/**
 * 服务器应答的判断，以及页面共用的一些小功能(格式化、打开网页、拨号等)。
 * 应答为 JSON：status 为 1 表示成功，为 0 时 msg 中是错误信息。
 */
public class ResponseUtil {

    /**
     * Used by log for debug output and by start for failed launches.
     */
    private static final Logger LOG = Logger.getLogger(ResponseUtil.class);

    /** 随 jsondata 一起上传的 jsonver */
    public static final int JSON_VERSION = 1;

    /**
     * The pattern is anchored at both ends and used with matches(), so the whole text must be a 1
     * followed by exactly ten digits; a country prefix, spaces or dashes make it fail.
     */
    private static final Pattern PHONE_PATTERN = Pattern.compile("^1\\d{10}$");

    /**
     * json 为 null 时解析 text；status 为 1 才算成功，无法解析时返回 false。
     */
    public static boolean isSuccess(JSONObject json, String text) {
        json = parse(json, text);
        // A reply without a status field counts as status 0, so it is a failure rather than an
        // exception.
        return json != null && JsonUtil.getInt(json, "status", 0) == 1;
    }

    /**
     * 应答中的 msg；json 为 null 时解析 text，没有 msg 或无法解析时返回 defValue。
     */
    public static String getMessage(JSONObject json, String text, String defValue) {
        json = parse(json, text);
        return json == null ? defValue : JsonUtil.getString(json, "msg", defValue);
    }

    private static JSONObject parse(JSONObject json, String text) {
        // An existing json takes priority, so text is parsed only when json is null; both null
        // gives null, which callers read as failure or as defValue.
        if (json != null || text == null) {
            return json;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            // Malformed text is swallowed here, and callers only see null.
            return null;
        }
    }

    /** 调试日志，format 同 String.format */
    public static void log(String format, Object... args) {
        // With no args the format is logged as it is, so a message that contains % is not passed
        // to String.format and cannot throw for a missing argument.
        LOG.debug(args.length == 0 ? format : String.format(format, args));
    }

    public static int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel: 3 dp at
        // density 1.5 is 4.5, plus 0.5 is 5.0, so the result is 5 instead of 4.
        return (int) (dp * density + 0.5f);
    }

    /** 小时数显示为 "x天y小时"，不足一天显示 "y小时" */
    public static String formatTime(int hours) {
        // Negative counts also take this branch and print unchanged.
        if (hours < 24) {
            return hours + "小时";
        }
        int days = hours / 24;
        int rest = hours % 24;
        // For example, 50 hours is 2 days and 2 hours, giving "2天2小时"; 48 hours drops the zero
        // hour part and gives "2天".
        return rest == 0 ? days + "天" : days + "天" + rest + "小时";
    }

    /** 剩余秒数显示为 "x小时y分z秒"，省略前面为 0 的部分 */
    public static String formatRemaining(int seconds) {
        // For example, 3725 seconds is 1 hour, 2 minutes and 5 seconds. Once a larger unit is
        // shown, inner zeros are kept, so 3605 prints "1小时0分5秒".
        int hours = seconds / 3600;
        int minutes = seconds % 3600 / 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format("%d小时%d分%d秒", hours, minutes, secs);
        }
        if (minutes > 0) {
            return String.format("%d分%d秒", minutes, secs);
        }
        return secs + "秒";
    }

    /**
     * 完成量(小时)按完成单位显示：没有单位时按小时显示，否则每 measureQty 小时算一个单位，如 "3局"。
     */
    public static String formatFinish(int finish, String unitName, String measureQty) {
        if (unitName == null || unitName.length() == 0) {
            return formatTime(finish);
        }
        // measureQty arrives as a string. When the parsed value is zero or negative, it falls back
        // to 1 so that the division below is never by zero.
        int qty = MoneyUtil.toInt(measureQty);
        if (qty <= 0) {
            qty = 1;
        }
        // Integer division drops the remainder: 7 hours with measureQty "3" and unit "局" shows
        // "2局".
        return (finish / qty) + unitName;
    }

    /**
     * 比较 "1.0.0.1" 形式的版本号，逐段按数字比较，缺少的段当作 0，空串最小。
     * a 较旧返回负数，相同返回 0，较新返回正数。
     */
    public static int compareVersion(String a, String b) {
        boolean emptyA = a == null || a.length() == 0;
        boolean emptyB = b == null || b.length() == 0;
        // Null and empty are treated alike. Two empty versions compare equal; otherwise the empty
        // one is the older.
        if (emptyA || emptyB) {
            return emptyA == emptyB ? 0 : (emptyA ? -1 : 1);
        }
        String[] partsA = a.split("\\.");
        String[] partsB = b.split("\\.");
        // Missing trailing segments count as 0, so "1.0" equals "1.0.0". Segments are compared as
        // numbers rather than as text, so "1.10" is newer than "1.9".
        int count = Math.max(partsA.length, partsB.length);
        for (int i = 0; i < count; i++) {
            int va = i < partsA.length ? MoneyUtil.toInt(partsA[i]) : 0;
            int vb = i < partsB.length ? MoneyUtil.toInt(partsB[i]) : 0;
            if (va != vb) {
                return va < vb ? -1 : 1;
            }
        }
        return 0;
    }

    /** 上传和保存的密码形式：MD5 */
    public static String encodePassword(String password) {
        return HashUtil.hash(password);
    }

    /** 放在滚动页面中的 ListView 按全部行的高度设置自身高度 */
    public static void fitListViewHeight(ListView listView, ListAdapter adapter) {
        int count = adapter.getCount();
        // Rows are measured against the list's current width once it has been laid out. Before
        // layout the width is 0, and UNSPECIFIED then lets each row take its natural width instead
        // of being squeezed to nothing.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
                listView.getWidth() > 0 ? View.MeasureSpec.AT_MOST : View.MeasureSpec.UNSPECIFIED);
        int height = 0;
        for (int i = 0; i < count; i++) {
            // A fresh row view is built for each position with no convertView, and its measured
            // height is added up. Because the height comes from the adapter's current rows, this
            // must run again whenever the data changes.
            View item = adapter.getView(i, null, listView);
            item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += item.getMeasuredHeight();
        }
        // n rows have n-1 dividers between them, so 4 rows with 2 px dividers add 6 px.
        if (count > 1) {
            height += listView.getDividerHeight() * (count - 1);
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // If the list has no layout params yet, new ones are made with match_parent width.
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        } else {
            params.height = height;
        }
        listView.setLayoutParams(params);
    }

    /** 弹框显示营业时间段 */
    public static void showTimeRange(Activity activity, String startTime, String endTime) {
        new AlertDialog.Builder(activity)
                .setTitle("营业时间")
                .setMessage(startTime + " - " + endTime)
                .setPositiveButton("确定", null)
                .show();
    }

    /** 11 位、以 1 开头的手机号 */
    public static boolean isPhoneNumber(String text) {
        return text != null && PHONE_PATTERN.matcher(text).matches();
    }

    /** 用系统浏览器打开网址 */
    public static void openUrl(Activity activity, Fragment fragment, String url) {
        startView(activity, Uri.parse(url));
    }

    /**
     * 打开直播间：platform 为直播平台名(如 "斗鱼")，roomNo 为该平台上的房间号。
     */
    public static void openLiveRoom(Activity activity, String platform, String roomNo) {
        // roomUrls maps a platform name to a format string, and the room number is inserted into
        // it with String.format. An unknown platform shows a toast and opens nothing.
        String format = GameApp.getLiveRoomManager(activity).roomUrls.get(platform);
        if (format == null) {
            ToastUtil.show(activity, "暂不支持该直播平台");
            return;
        }
        startView(activity, Uri.parse(String.format(format, roomNo)));
    }

    /** 打开拨号界面 */
    public static void callPhone(Activity activity, String phone) {
        // ACTION_DIAL only fills in the dialer; the user still has to place the call.
        start(activity, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
    }

    /** 打开短信界面 */
    public static void sendSms(Activity activity, String phone) {
        start(activity, new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone)));
    }

    /**
     * 打开支付界面 (PayGoodsActivity) 支付 order; 结果以请求码 260 回到 fragment, 没有 fragment 时回到 activity
     */
    public static void startPayment(Activity activity, Fragment fragment,
            com.telralor.game.master.order.PayOrder order) {
        Intent intent = new Intent(activity, com.telralor.game.ui.pay.PayGoodsActivity.class);
        intent.putExtra(com.telralor.game.ui.pay.PayGoodsActivity.PAY_DATA_KEY, order);
        // With a fragment, the result comes back to the fragment's onActivityResult; otherwise it
        // comes back to the activity's.
        if (fragment != null) {
            fragment.startActivityForResult(intent, 260);
        } else {
            activity.startActivityForResult(intent, 260);
        }
    }

    /**
     * 打开游戏 gameTag 的添加角色页面 (端游 CreateRoleFrag / 手游 CreateRoleMobileGameFrag);
     * 结果以请求码 258 回到 fragment。setDefault 以 action_setRoleDefault 带给页面。
     */
    public static void openRoleAdd(Activity activity, Fragment fragment, String gameTag, boolean setDefault) {
        // This Intent only carries extras, which are handed on to CommonFragmentActivity along
        // with the fragment class name.
        Intent extras = new Intent();
        extras.putExtra("auction_GameTag", gameTag);
        extras.putExtra(com.telralor.game.ui.user.player.gamerole.ManageGameRoleActivity.SET_ROLE_DEFAULT_EXTRA, setDefault);
        // The fragment class depends on gameTag; getFragmentClass picks it, and only its name is
        // passed on.
        String className = com.telralor.game.ui.user.player.gamerole.CreateRoleBaseFrag.getFragmentClass(gameTag).getName();
        com.telralor.game.CommonFragmentActivity.startForResult(activity, fragment, 258, className, extras);
    }

    private static void startView(Activity activity, Uri uri) {
        start(activity, new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * Each helper that opens another app ends here, so a device with no matching app gets a log
     * entry and a toast instead of a crash.
     */
    private static void start(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LOG.error("no activity for " + intent, e);
            ToastUtil.show(activity, "没有可以打开的应用");
        }
    }
}
