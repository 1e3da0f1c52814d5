// Part of the stand-in for the app's backend (which can't be had here): reads the static files of
// stubs/data (server lists, lucky-draw games) that some endpoints check requests against.
package com.telralor.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class StaticData {

    /** A file of the data folder (-Dstub.data, default ./stubs/data) as JSON; null when missing. */
    public static JsonObject json(String path) {
        Path file = Paths.get(System.getProperty("stub.data", "stubs/data")).toAbsolutePath().resolve(path);
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try {
            return JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)
                    .replace("{{base}}", "")).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + file, e);
        }
    }

    /**
     * Whether the game's server list (mall/static/json/serverlists/...) names that server, in that
     * region when region is not empty. A game without a list has no servers to check against.
     */
    public static boolean hasServer(StubStore.Game game, String region, String server) {
        JsonObject list = json("mall/static/json/serverlists/" + (game.mobile ? "mobile_games/" : "client_games/")
                + game.code + ".json");
        if (list == null) {
            return true;
        }
        for (JsonElement r : list.getAsJsonArray("ServerLists")) {
            JsonObject reg = r.getAsJsonObject();
            if (!region.isEmpty() && !region.equals(reg.get("region").getAsString())) {
                continue;
            }
            if (reg.has("server_start") && reg.has("server_end")) {
                for (int n = reg.get("server_start").getAsInt(); n <= reg.get("server_end").getAsInt(); n++) {
                    if (server.equals(n + "区")) {   // ServerListInfo names a range "1区", "2区"…
                        return true;
                    }
                }
            } else if (reg.has("Lists")) {
                for (JsonElement s : reg.getAsJsonArray("Lists")) {
                    if (server.equals(s.getAsJsonObject().get("server").getAsString())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
