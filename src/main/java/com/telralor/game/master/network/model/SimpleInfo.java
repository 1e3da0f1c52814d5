/*
 * Plain model of four strings; unlike the response models, it does not extend BaseResult.
 */
package com.telralor.game.master.network.model;

public class SimpleInfo {
    public String id;
    public String name;

    public String hint;
    public String codeText;
}
