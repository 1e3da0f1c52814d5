/*
 * Response model that nests its payload under a data field.
 */
package com.telralor.game.master.network.model;

public class WrapperResult extends BaseResult {
    public ResultData data;
}
