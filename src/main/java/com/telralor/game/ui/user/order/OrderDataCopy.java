/*
 * Holds the role fields and extra contact and game text entered while placing an order. copyFrom
 * assigns eleven role fields from a RoleDetail and skips the assignment entirely when given null.
 * fromInfo wraps that in a fresh instance, so a null RoleDetail yields an object whose own string
 * fields are all empty.
 */
package com.telralor.game.ui.user.order;

import com.telralor.game.master.account2.RoleInfo;

/**
 * 下单填写账号时 数据保存
 */
public class OrderDataCopy extends RoleInfo
{

    /**
     * Defaults to empty strings so readers get "" rather than null when nothing was entered.
     */
    public String contactName = "";
    public String gameName = "";
    public String gameServer = "";
    public String gameRole = "";
    public String gameAccount = "";
    public String subAccount = "";     // 游戏子账号

    /**
     * Returns its argument unchanged, so each field ends up referring to the same String as the
     * source.
     */
    private String copyValue(String strValue)
    {
        return strValue;
    }

    public void copyFrom(RoleDetail roleDetail)
    {
        // A null source leaves every field at its current value instead of throwing.
        if (roleDetail != null) {
            server = copyValue(roleDetail.server);
            game = copyValue(roleDetail.game);
            role = copyValue(roleDetail.role);
            account = copyValue(roleDetail.account);
            password = copyValue(roleDetail.password);
            phone = copyValue(roleDetail.phone);
            region = copyValue(roleDetail.region);
            faction = copyValue(roleDetail.faction);
            profession = copyValue(roleDetail.profession);
            talent = copyValue(roleDetail.talent);
            gameOs = copyValue(roleDetail.gameOs);
        }
    }

    /**
     * 创建副本
     */
    public static OrderDataCopy fromInfo(RoleDetail roleDetail)
    {
    	OrderDataCopy copy = new OrderDataCopy();
    	copy.copyFrom(roleDetail);

        return copy;
    }
}
