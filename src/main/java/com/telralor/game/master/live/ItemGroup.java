/*
 * A named group of named subgroups, each with its own string values. All lists start empty.
 */
package com.telralor.game.master.live;

import java.util.ArrayList;

public class ItemGroup {

    public String name;
    public ArrayList<ItemSubgroup> subgroups = new ArrayList<ItemSubgroup>();

    public static class ItemSubgroup {

        public String name;
        public ArrayList<String> values = new ArrayList<String>();
    }
}
