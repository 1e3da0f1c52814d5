/*
 * Describes one promotion row and parses it from JSON, keeping only supported commands and
 * choosing the image for the screen width class.
 */
package com.telralor.game.master.prize;

import com.telralor.game.util.JsonUtil;
import com.telralor.game.master.network.ApiClient;

import org.json.JSONObject;

public class PromotionEntry {
	public String title;
	public String imageUrl;
	public String command;
	public int rowHeight;

	/**
	 * Places a relative path under the static server's yingxiao folder. An empty string comes back
	 * unchanged, so a missing image stays empty.
	 */
	public static String toAbsoluteUrl(String relative) {
		if (relative.length() > 0) {
			return ApiClient.staticBaseUrl+"/yingxiao/"+relative;
		}
		return relative;
	}

	private static String[] COMMANDS = {
			"cmd_daysign",
			"cmd_1rmb",
			"cmd_luck_draw",
			"cmd_coupon",
			"cmd_wishing_wall",
			"cmd_flash_sale"
	};

	/**
	 * Returns null for any command not in COMMANDS. Only a width of exactly 480 reads the image
	 * key; any other value, such as 1080 from PromotionManager, reads image_1080p. rowHeight is
	 * left for the caller to set.
	 */
	public static PromotionEntry parse(JSONObject jsonObject, int width) {
		String title = JsonUtil.getString(jsonObject, "title");
		String command = JsonUtil.getString(jsonObject, "command");
		boolean supported = false;
		for (int i = 0; i < COMMANDS.length; ++i) {
			if (command.equals(COMMANDS[i])) {
				supported = true;
				break;
			}
		}
		if (!supported) {
			return null;
		}

		PromotionEntry entry = new PromotionEntry();
		entry.title = title;
		entry.command = command;
		if (width == 480) {
			entry.imageUrl = toAbsoluteUrl(JsonUtil.getString(jsonObject, "image"));
		} else {
			entry.imageUrl = toAbsoluteUrl(JsonUtil.getString(jsonObject, "image_1080p"));
		}

		return entry;
	}
}
