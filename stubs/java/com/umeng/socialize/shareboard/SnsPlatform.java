// Stands in for the Umeng share SDK (can't be had here): one entry of the share board.
package com.umeng.socialize.shareboard;

public class SnsPlatform {
}
