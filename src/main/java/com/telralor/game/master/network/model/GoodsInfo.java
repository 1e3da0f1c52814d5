/*
 * Response model with display text, picture and link fields, plus a nested extra payload.
 */
package com.telralor.game.master.network.model;

public class GoodsInfo extends BaseResult {
    public String title;
    public String subtitle;
    public String pictureUrl;
    public String detailUrl;

    public String url;
    public ResultData extra;
}
