/*
 * Root of the Gson response models; ApiClient.handleResult types parsed results as this class.
 */
package com.telralor.game.master.network.model;

public class BaseResult {
    public int code;
}
