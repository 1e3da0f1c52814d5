/*
 * Gathers the fields of an item publish form and adds them as POST parameters for the add_jb_wp
 * endpoint when PublishForm calls addSubclassParams. The scalar fields are sent every time, empty
 * or not. Attribute pairs given through addTradeParams are sent as a single attrib_items JSON
 * array string, and only when a list has been given. The form answers as its own server-info and
 * sale-time implementation, with currency as the region and remark as the server. Its tag depends
 * on the current GameSelection mode.
 */
package com.telralor.game.master.publish;

import com.telralor.game.master.GameSelection;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.params.ParamList;

import org.apache.http.NameValuePair;

public class ItemPublish extends PublishForm implements PublishForm.IPublishServerInfo,
        PublishForm.ISaleTimeInfo {

    ///////////// post params
    // 卖家阵营
    private String sellerZhenying = "";
    // 商品级别
    private String zblevel = "";
    private String zbplace = "";
    // 所需角色等级
    private String needRoleLevel = "";
    // 大类
    private String zbtype = "";
    // 限制职业
    private String zblimit = "";
    private ParamList attribItems;

    /////////// hold param
    private String remark = "";
    protected String currency = ""; // 结算币种
    private String zhiye = ""; // 职业

    public ItemPublish(PublishListener listener) {
        super(listener);
    }

    @Override
    public Object getInterfaceImpl(String name) {
        if (name.equals("IPublishServerInfo") || name.equals("ISaleTimeInfo"))
            return this;

        return null;
    }

    @Override
    protected String getTag() {
        // In mode 0 the tag is the Settings label. In any other mode it is the inherited title
        // field.
        return GameSelection.getMode() == 0 ? Settings.LABEL_ALT : title;
    }

    @Override
    protected String getSubmitUrl() {
        return String.format("%s/mall/index.php/seller/add/add_jb_wp", ApiClient.httpsBaseUrl);
    }

    public void setSellerZhenying(String sellerZhenying) {
        this.sellerZhenying = sellerZhenying;
    }

    public void setZblevel(String zblevel) {
        this.zblevel = zblevel;
    }

    public void setZbplace(String zbplace) {
        this.zbplace = zbplace;
    }

    public void setNeedRoleLevel(String needRoleLevel) {
        this.needRoleLevel = needRoleLevel;
    }

    public void setZbtype(String zbtype) {
        this.zbtype = zbtype;
    }

    public void setZblimit(String zblimit) {
        this.zblimit = zblimit;
    }


    // region impl PublishForm
    @Override
    public void addSubclassParams(ParamList post_params) {
        post_params.addParam("seller_zhenying", sellerZhenying);
        post_params.addParam("zblevel", zblevel);
        post_params.addParam("zbplace", zbplace);
        post_params.addParam("zbtype", zbtype);
        post_params.addParam("zblimit", zblimit);
        post_params.addParam("needrolelevel", needRoleLevel);
        post_params.addParam("zhiye", zhiye);

        // Attribute pairs are added last, after the fixed fields.
        appendExtraParams(post_params);
    }

    /**
     * This helper does no escaping itself. buildAttribItems escapes both the name and the value
     * before calling it.
     */
    private void appendField(StringBuilder builder, String name, String value) {
        builder.append(String.format("\"%s\":\"%s\"", name, value));
    }

    /**
     * Keeps a reference to the list rather than copying it, so pairs added to it later still reach
     * the request. Passing null turns the attrib_items parameter off.
     */
    public void addTradeParams(ParamList attribItems) {
        this.attribItems = attribItems;
    }

    private void appendExtraParams(ParamList postParams) {
        if (attribItems != null) {
            postParams.addParam("attrib_items", buildAttribItems());
        }
    }

    /**
     * Example: pairs (color, red) and (size, L) become
     * [{"attribute_name":"color","attribute_value":"red"},{"attribute_name":"size","attribute_value":"L"}].
     * An empty list gives [].
     */
    private String buildAttribItems() {
        StringBuilder builder = new StringBuilder();
        builder.append('[');
        final int count = attribItems.size();
        for (int i = 0; i < count; ++i) {
            NameValuePair pair = attribItems.get(i);
            String name = pair.getName();
            String value = pair.getValue();

            builder.append('{');
            appendField(builder, "attribute_name", JsonUtil.escape(name));
            builder.append(',');
            appendField(builder, "attribute_value", JsonUtil.escape(value));
            builder.append('}');
            if (i != count - 1) {
                builder.append(",");
            }
        }
        builder.append("]");

        return builder.toString();
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    // region impl
    @Override
    public String getServer() {
        return remark;
    }

    @Override
    public String getRegion() {
        return currency;
    }
    // end

    public void setZhiye(String zhiye) {
        this.zhiye = zhiye;
    }
}
