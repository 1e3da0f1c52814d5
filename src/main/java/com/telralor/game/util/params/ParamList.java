/*
 * Ordered list of name/value pairs that allows repeated names, with a null-skipping add and a
 * first-match lookup.
 */
package com.telralor.game.util.params;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ParamList extends ArrayList<NameValuePair> {
    public void addParam(String key, String value) {
        // A null value is silently dropped, so a null accid or sid never reaches the upload form.
        if(value != null) {
            super.add(new BasicNameValuePair(key, value));
        }
    }

    public String getParam(String key) {
        int count = size();
        int i = 0;
        NameValuePair pair;
        // Linear scan where the earliest added value wins among duplicate names, and null means no
        // match.
        while(i < count) {
            pair = get(i);
            if(pair.getName().equals(key)) {
                String value = pair.getValue();
                return value;
            }
            i++;
        }
        return null;
    }
}
