/*
 * Holds the extra fields of a gold-selling publish form and adds them as POST parameters for the
 * add_jb endpoint when PublishForm calls addSubclassParams. All four values are sent on every
 * call, including empty ones. The object also answers as its own server-info and sale-time
 * implementation, reporting the currency as its region and the remark as its server.
 */
package com.telralor.game.master.publish;

import com.telralor.game.master.network.ApiClient;
import com.telralor.game.util.MoneyUtil;
import com.telralor.game.util.params.ParamList;

public class GoldPublish extends PublishForm implements PublishForm.IPublishServerInfo,
                                                     PublishForm.ISaleTimeInfo {

    ///////////// post params
    // 卖家阵营
    private String sellerZhenying = "";
    private String unitName2 = "";
    // 计量数量
    private String measureQty = "";
    private float equivPrice = 0f;

    /////////// hold param
    private String remark = "";
    protected String currency = ""; // 结算币种

    public GoldPublish(PublishListener listener) {
        super(listener);
    }

    @Override
    protected String getTag() {
        return "\u91d1\u5e01";
    }

    @Override
    protected String getSubmitUrl() {
        return String.format("%s/mall/index.php/seller/add/add_jb", ApiClient.httpsBaseUrl);
    }

    public void setSellerZhenying(String sellerZhenying) {
        this.sellerZhenying = sellerZhenying;
    }

    public void setUnitName2(String unitName2) {
        this.unitName2 = unitName2;
    }

    public void setMeasureQty(String measureQty) {
        this.measureQty = measureQty;
    }

    public void setEquivPrice(float equivPrice) {
        this.equivPrice = equivPrice;
    }


    // region impl PublishForm
    @Override
    public void addSubclassParams(ParamList post_params) {
        // equivPrice is kept as a float and turned into text only at this point, through
        // MoneyUtil.formatMoney with false as its second argument.
        post_params.addParam("equiv_price", MoneyUtil.formatMoney(this.equivPrice, false));
        post_params.addParam("seller_zhenying", this.sellerZhenying);
        post_params.addParam("unit_name2", this.unitName2);
        post_params.addParam("measure_qty", this.measureQty);
    }

    @Override
    public Object getInterfaceImpl(String name) {
        // Returns this for the two supported interface names and null for any other name.
        if (name.equals("IPublishServerInfo") || name.equals("ISaleTimeInfo"))
            return this;

        return null;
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
        // The region accessor reports the sale currency set through setCurrency.
        return currency;
    }
    // end
}
