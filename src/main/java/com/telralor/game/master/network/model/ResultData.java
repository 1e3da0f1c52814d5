package com.telralor.game.master.network.model;

/**
 * Nested payload of WrapperResult.data and GoodsInfo.extra. Gson fills it from the JSON object;
 * the app reads none of its fields, so it declares none.
 */
public class ResultData {
}
