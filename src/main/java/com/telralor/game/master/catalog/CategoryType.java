/*
 * Maps raw category type ids from catalog JSON to a small set of type codes. forId looks the id up
 * in a fixed table, and ids found in no row keep TYPE_NONE.
 */
package com.telralor.game.master.catalog;

public class CategoryType {
	public static int TYPE_NONE = -1;
	public static int TYPE_GENERAL = 0;
	public static int TYPE_CHARGE = 1;
	public static int TYPE_TIME = 2;
	public static int TYPE_ACCOUNT = 3;
	public static int TYPE_PROMOTION = 4;
	public static int TYPE_RANK = 5;
	public static int TYPE_CHARACTER = 6;
	public static int TYPE_SERVER = 7;
	public static int TYPE_PRICE = 8;
	public static int TYPE_TRADE = 9;
	public static int TYPE_SERVICE = 10;

	/**
	 * With the table in forId, id 14 maps to TYPE_SERVICE (10), so createDefault yields a service
	 * type.
	 */
	private static int DEFAULT_TYPE_ID = 14;
	public int type = TYPE_NONE;
	public int typeId = 0;

	public static CategoryType createDefault() {
		return CategoryType.forId(DEFAULT_TYPE_ID);
	}

	public static CategoryType forId(int typeId) {
		CategoryType type = new CategoryType();
		type.typeId = typeId;

		// The row index becomes the type code. For example, id 5 is in row 2, giving TYPE_TIME,
		// and 99 is in row 0, giving TYPE_GENERAL. The break leaves only the inner loop, but no id
		// appears in two rows.
		final int[][] types = { {0, 99} , {1}, {2, 4, 5}, {3}, {6, 7}, {8, 9}, {10}, {11}, {12}, {13}, {14}};
		for (int i = 0; i < types.length; ++i) {
			int len = types[i].length;
			for (int j = 0; j < len; ++j) {
				if (typeId == types[i][j]) {
					type.type = i;
					break;
				}
			}
		}

		return type;
	}
}
