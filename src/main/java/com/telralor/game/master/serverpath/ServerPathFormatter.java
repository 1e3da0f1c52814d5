/*
 * Builds "/"-joined display paths for a game role or server selection. formatRolePath uses the
 * region-then-OS form for mobile games and the server-then-region form otherwise. Both forms end
 * in the game name resolved through the live room manager. appendPathPart drops null or empty
 * parts, so no doubled slashes appear.
 */
package com.telralor.game.master.serverpath;

import com.telralor.game.GameApp;
import com.telralor.game.master.account2.RoleInfo;
import com.telralor.game.master.catalog.GameConfig;

import java.util.List;

/**
 * 角色/服务器路径格式化工具。
 *
 * 集中管理「游戏名/区服/大区」等路径拼接逻辑。
 */
public class ServerPathFormatter {

    /** 通过完整的 gamekey 获取角色详情。 */
    public static RoleInfo.RoleDetail getServerInfo(String fullGameKey) {
        return GameApp.getAccountManager(null).getSelectedRole(fullGameKey, null);
    }

    /** 显示用的区服路径。 */
    public static String getServerDisplayName(String fullGameKey) {
        // A null role from the lookup becomes an empty string in formatRolePath.
        RoleInfo.RoleDetail roleInfo = GameApp.getAccountManager(null).getSelectedRole(fullGameKey, null);
        return formatRolePath(roleInfo);
    }

    /**
     * 根据角色信息构建完整的区服路径字符串。
     * 手游使用 region/gameOs 倒转格式，PC 游戏使用 server/region 正序格式。
     */
    public static String formatRolePath(RoleInfo role) {
        if (role == null) {
            return "";
        }

        if (GameConfig.isMobileGame(role.game)) {
            return buildReversedPath(role.game, role.gameOs, role.region);
        } else {
            return buildPath(role.game, role.server, role.region);
        }
    }

    /** 用 "/" 拼接路径片段，过滤空值。 */
    public static String joinPathParts(List<String> parts) {
        // ["a", "", "b"] gives "a/b", and a list holding only empty parts gives "全部".
        String result = "";
        int count = parts.size();
        for (int i = 0; i < count; i++) {
            result = appendPathPart(result, parts.get(i));
        }
        if (result.length() == 0) {
            result = "全部";
        }
        return result;
    }

    private static String appendPathPart(String path, String part) {
        if (part == null || part.length() == 0) {
            return path;
        }
        if (path.length() > 0) {
            path += "/";
        }
        path += part;
        return path;
    }

    /** 构建正序路径：server/region/gameName。 */
    public static String buildPath(String game, String server, String region) {
        // Server "3区" and region "东区" give "3区/东区/" followed by the resolved game name; when both
        // are empty, the path starts from "全部". An empty resolved name adds no trailing slash.
        String gameName = GameApp.getLiveRoomManager(null).resolveUrl(game);
        String path = "";
        path = appendPathPart(path, server);
        path = appendPathPart(path, region);
        if (path.length() == 0) {
            path = "全部";
        }
        return appendPathPart(path, gameName);
    }

    /** 构建倒序路径：region/gameOs/gameName。 */
    public static String buildReversedPath(String game, String gameOs, String region) {
        // The same rules apply here, in region-then-OS order.
        String gameName = GameApp.getLiveRoomManager(null).resolveUrl(game);
        String path = "";
        path = appendPathPart(path, region);
        path = appendPathPart(path, gameOs);
        if (path.length() == 0) {
            path = "全部";
        }
        return appendPathPart(path, gameName);
    }
}
