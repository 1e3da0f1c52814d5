package com.telralor.game.master.prize;

/**
 * Kind codes that route prize games into lists and set the default prize type.
 */
public class PrizeKind {
    public static final int KIND_ONE = 1;

    public static final int KIND_TWO = 2;

}
