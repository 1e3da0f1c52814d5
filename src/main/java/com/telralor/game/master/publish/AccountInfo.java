/*
 * Holds the login and seller placement of a game account, and converts between a stored form, in
 * which only gameAccount and gamePassword are ciphered through CryptoUtil, and the plain form.
 * encrypt and decrypt return new copies and leave the receiver unchanged. encryptFields and
 * decryptFields rewrite the receiver in place, so calling one of them twice ciphers or deciphers
 * twice. parseAccount builds an instance from a server response.
 */
package com.telralor.game.master.publish;

import com.telralor.game.util.CryptoUtil;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.ResponseUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountInfo {
    public String gameAccount = "";
    public String gameSubAccount = "";
    public String gamePassword = "";
    public String sellerRole = "";
    public String sellerRegion = "";
    public String sellerServer = "";

    public AccountInfo encrypt() {
        AccountInfo ret = new AccountInfo();
        ret.gameAccount = CryptoUtil.encrypt(this.gameAccount);
        ret.gameSubAccount = this.gameSubAccount;
        ret.gamePassword = CryptoUtil.encrypt(this.gamePassword);
        ret.sellerRole = this.sellerRole;
        ret.sellerRegion = this.sellerRegion;
        ret.sellerServer = this.sellerServer;
        return ret;
    }

    public AccountInfo decrypt() {
        AccountInfo ret = new AccountInfo();
        ret.gameAccount = CryptoUtil.decrypt(this.gameAccount);
        ret.gameSubAccount = this.gameSubAccount;
        ret.gamePassword = CryptoUtil.decrypt(this.gamePassword);
        ret.sellerRole = this.sellerRole;
        ret.sellerRegion = this.sellerRegion;
        ret.sellerServer = this.sellerServer;
        return ret;
    }

    public void encryptFields() {
        this.gameAccount = CryptoUtil.encrypt(this.gameAccount);
        this.gamePassword = CryptoUtil.encrypt(this.gamePassword);
    }

    public void decryptFields() {
        this.gameAccount = CryptoUtil.decrypt(this.gameAccount);
        this.gamePassword = CryptoUtil.decrypt(this.gamePassword);
    }

    /**
     * Returns null when the response is not a success or the text is not valid JSON. With
     * is_encode set, the account and password read from the response are taken as ciphered and are
     * deciphered in place before the object is returned.
     */
    public static AccountInfo parseAccount(String json_str, boolean is_encode) {
        try {
            JSONObject json = new JSONObject(json_str);
            if (ResponseUtil.isSuccess(json, json_str)) {
                AccountInfo ret = new AccountInfo();

                ret.gameAccount = JsonUtil.getString(json, "game_account");
                ret.gameSubAccount = JsonUtil.getString(json, "game_sub_account");
                ret.gamePassword = JsonUtil.getString(json, "game_password");
                ret.sellerRole = JsonUtil.getString(json, "seller_role");
                ret.sellerRegion = JsonUtil.getString(json, "seller_region");
                ret.sellerServer = JsonUtil.getString(json, "seller_server");

                if (is_encode) {
                    ret.decryptFields();
                }

                return ret;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
