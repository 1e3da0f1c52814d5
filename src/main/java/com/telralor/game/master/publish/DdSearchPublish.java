/*
 * Collects the fields of a dd search publish form and turns them into POST parameters for the
 * add_dd_search endpoint. Callers set plain strings and a list of DdItem entries through the
 * setters. setItems serializes the list to a JSON array string at once, so later changes to the
 * DdItem objects are not seen unless setItems is called again. When PublishForm gathers parameters
 * it calls addSubclassParams, which adds these values along with options read from Settings and
 * GameSelection. The object also answers as its own server-info and sale-time implementation,
 * returning title2 as the region and remark as the server.
 */
package com.telralor.game.master.publish;

import com.telralor.game.GameApp;
import com.telralor.game.master.GameSelection;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.params.ParamList;

import java.util.Vector;

public class DdSearchPublish extends PublishForm implements PublishForm.IPublishServerInfo,
        PublishForm.ISaleTimeInfo {
    ///////////// post params
    String finish = ""; // 完成
    // 收货要求
    private String require = "";
    // 我们的承诺
    private String promise = "";

    // 卖家阵营
    private String sellerZhenying = "";

    // 物品
    private String items = "";

    /////////// hold param
    protected String title2 = "";
    private String remark = "";

    public DdSearchPublish(PublishListener listener) {
        super(listener);
    }

    /**
     * Both supported interface names give this object, and any other name gives null, so callers
     * must check the result.
     */
    @Override
    public Object getInterfaceImpl(String name) {
        if (name.equals("ISaleTimeInfo") || name.equals("IPublishServerInfo")) {
            return this;
        }
        return null;
    }

    @Override
    protected String getTag() {
        return "";
    }

    @Override
    protected String getSubmitUrl() {
        return String.format("%s/mall/index.php/seller/add/add_dd_search",
                ApiClient.httpsBaseUrl);
    }

    public void setFinish(String finish) {
        this.finish = finish;
    }

    public void setRequire(String require) {
        this.require = require;
    }

    private String getRequire() {
        return this.require;
    }

    public void setPromise(String promise) {
        this.promise = promise;
    }

    public void setSellerZhenying(String sellerZhenying) {
        this.sellerZhenying = sellerZhenying;
    }

    /**
     * The vector must not be null, since its size is read at once. An empty vector clears any
     * earlier items string, so addSubclassParams then leaves out the items parameter.
     */
    public void setItems(Vector<DdItem> items) {
        buildItemsJson(items);
    }

    /**
     * Writes one "name":"value" pair with the value escaped. The name is written as is, so it must
     * not need escaping.
     */
    private void appendField(StringBuilder builder, String name, String value) {
        builder.append(String.format("\"%s\":\"%s\"", name, JsonUtil.escape(value)));
    }

    /**
     * Writes one object per item in vector order. For one item with pid 12 and every other field
     * at its default, the output begins [{"pid":"12","pid_title":"",... and ends
     * ..."isprobability":"0"}].
     */
    private void buildItemsJson(Vector<DdItem> items) {
        final int count = items.size();
        if (count == 0) {
            this.items = "";
            return;
        }

        // This builds a JSON array of objects by hand, with every value written as a quoted
        // string. appendField escapes each value (quotes, backslashes, control characters)
        // before it goes into the output.
        StringBuilder builder = new StringBuilder();
        builder.append('[');
        for (int i = 0; i < count; ++i) {
            DdItem item = items.get(i);
            builder.append('{');
            appendField(builder, "pid", item.pid); // 物品ID
            builder.append(',');
            appendField(builder, "pid_title", item.title); // 物品名称
            builder.append(',');
            appendField(builder, "zbplace", item.zbplace);
            builder.append(',');
            appendField(builder, "price", item.price); // 售价
            builder.append(',');
            appendField(builder, "iphone_price", item.iphonePrice);
            builder.append(',');
            appendField(builder, "finish", item.finish); // 完成要求
            builder.append(',');
            // Booleans go out as the strings "1" and "0", like every other value in the object.
            appendField(builder, "is_multi_qty", item.multiQty ? "1" : "0");
            builder.append(',');
            appendField(builder, "is_need_result_info", item.needResultInfo ? "1" : "0"); // 是否结果附加备注
            builder.append(',');
            appendField(builder, "unit_name", item.unitName); // 单位
            builder.append(',');
            appendField(builder, "minqty", item.minQty); // 最少购买
            builder.append(',');
            appendField(builder, "finish_unit_name", item.finishUnitName); // 完成单位
            builder.append(',');
            appendField(builder, "finish_measure_qty", item.finishMeasureQty); // 完成值
            builder.append(',');
            appendField(builder, "finish_by_qty", item.finishByQty ? "1" : "0");
            builder.append(',');
            appendField(builder, "gl_success_price", item.glSuccessPrice);
            builder.append(',');
            appendField(builder, "gl_fail_price", item.glFailPrice);
            builder.append(',');
            appendField(builder, "isprobability", item.probability ? "1" : "0");
            // Example: startQty 0 with targetQty 50 adds both keys. The defaults of -1 leave both
            // out, and so does startQty 10 with targetQty 0.
            if (item.startQty >= 0 && item.targetQty > 0) { // 仅在两者都有效时提交
                builder.append(',');
                appendField(builder, "start_qty", "" + item.startQty);
                builder.append(',');
                appendField(builder, "target_qty", "" + item.targetQty);
            }
            builder.append('}');
            // Leaving out the comma after the last object keeps the array valid JSON.
            if (i != count - 1) {
                builder.append(',');
            }
        }
        builder.append(']');
        this.items = builder.toString();
    }

    // region impl PublishForm
    @Override
    public void addSubclassParams(ParamList post_params) {
        // The seller camp is sent only when this Settings switch is on, even if a value was set.
        if (Settings.isEnabled(Settings.KEY_SELLER_ZHENYING)) {
            post_params.addParam("seller_zhenying", this.sellerZhenying);
        }

        // Empty items or finish strings are left out of the request rather than sent empty.
        if (items.length() > 0) {
            post_params.addParam("items", this.items);
        }
        if (finish.length() > 0) {
            post_params.addParam("finish", this.finish);
        }


        // Unlike items and finish, require and promise are added every time, passed through
        // JsonUtil.escape first, even when empty.
        post_params.addParam("require", JsonUtil.escape(getRequire()));
        post_params.addParam("promise", JsonUtil.escape(this.promise));
        // dd_suite_mode is read from GameSelection, with "" passed as the default argument.
        post_params.addParam("dd_suite_mode", GameSelection.getSetting("dd_suite_mode", ""));

        if (Settings.needGameScreenshot()) {
            post_params.addParam("need_game_screenshot", "1"); // 需发布者提交截图
        }
    }
    // end

    public static class DdItem {
        public String title = "";
        public String pid = "";
        public String price = "";
        public String iphonePrice = "";
        public String glSuccessPrice = "";
        public String glFailPrice = "";
        public String finish = "";
        public String unitName = "";
        public String minQty = "1";
        public String zbplace = "";
        public String finishUnitName = "";
        public String finishMeasureQty = "";
        /**
         * finishByQty starts true, so a new item is sent with finish_by_qty "1" unless this is
         * changed.
         */
        public boolean finishByQty = true;
        public int rank = -1;
        public int level = 0;
        public int mode = -1;
        /**
         * Both start at -1, which makes buildItemsJson leave out start_qty and target_qty until
         * valid values are set.
         */
        public int startQty = -1;
        public int targetQty = -1;
        // 多售
        public boolean multiQty = false;
        public boolean probability = false;
        // 结果附加备注信息
        public boolean needResultInfo = false;
        public String resultInfo = "";
        // 发布时的校验上限, -1 为不限
        public int maxFinish = -1;
        public int maxBuyQty = -1;
        // 编辑时沿用的原附加信息
        public String extraInfo = "";
    }

    public void setTitle2(String value) {
        title2 = value;
    }

    public void setRemark(String value) {
        remark = value;
    }

    // region impl
    @Override
    public String getRegion() {
        // The region reported through the server-info interface is the title2 value.
        return title2;
    }

    @Override
    public String getServer() {
        return remark;
    }

    @Override
    protected boolean isServerInfoValid() {
        // Server info is always accepted for this form, whatever title2 and remark hold.
        return true;
    }
    // end

}
