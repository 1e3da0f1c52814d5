/*
 * Keeps the prize games and register prizes in one shared instance and fetches them from the
 * server and a static games.json. load either downloads games.json to a local file or, when the
 * stored update flag is "1", reuses the local copy. It then calls syncGames, which parses that
 * file into the register game list and checks whether the platform resource zip needs downloading.
 * That zip step compares the zip URL and version against values saved in SettingsStore, downloads
 * and unpacks the zip when they differ, and saves the new pair only after unpacking. Every path
 * ends by reporting a boolean to a PrizeCallback, but only while the callback's isValid returns
 * true.
 */
package com.telralor.game.master.prize;

import com.telralor.game.GameApp;
import com.telralor.game.chongnengbase.DateUtil;
import com.telralor.game.master.CallbackListener;
import com.telralor.game.master.FileDownloader;
import com.telralor.game.master.NetRequest;
import com.telralor.game.master.ZipUtil;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.ResponseUtil;
import com.telralor.game.SettingsStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrizeDataManager {

    public  static final int TYPE_DEFAULT	    = 0;
    public  static final int TYPE_OTHER 		= 1;
    public  static final int TYPE_ALTERNATE 	= 2;

    /**
     * Holds "1" after games.json was parsed successfully, so the next load skips the download and
     * reads the local file.
     */
    static private  final String PRIZE_UPDATE_FLAG_KEY = "PrizeDataUpdateFlag";

    /**
     * Created on the first getInstance call and returned on every later call.
     */
    static private PrizeDataManager instance = null;
    private ArrayList<PrizeGame> registerGames;
    private ArrayList<PrizeGame> luckyDrawGames;

    /**
     * Stays null until a register-prize response yields at least one valid prize, so getPrizes can
     * return null.
     */
    private  ArrayList<Prize> prizes;

    /**
     * Set only when the games.json end date has passed; once true, syncGames reports success
     * without checking the zip.
     */
    private boolean expired = false;

    /**
     * One game entry. The dates are strings in the form isDateExpired compares, and resUrl and
     * resVer feed checkAndUpdate through updateGame.
     */
    public static class PrizeGame {
        public String game = "";
        public String startDate = "";
        public String endDate = "";
        public String resVer = "";
        public String resUrl = "";
        public boolean needServer = false;
    }

    /**
     * Starts at 2 and becomes 1 once a games.json download finishes, whether or not it succeeded.
     */
    private int status = 2;
    private PrizeDataManager() {};
    static public PrizeDataManager getInstance() {
        if (instance == null) {
            instance = new PrizeDataManager();
        }
        return instance;
    }

    public int getStatus() {
        return status;
    }

    public ArrayList<PrizeGame> getRegisterGames() {
        return registerGames;
    }

    public ArrayList<PrizeGame> getLuckyDrawGames() {
        return luckyDrawGames;
    }

    public ArrayList<Prize> getPrizes() {
        return prizes;
    }

    /**
     * KIND_ONE entries go to luckyDrawGames and every other kind goes to registerGames. Index 0
     * clears the target list first, so each parse pass replaces the previous contents, while an
     * empty items array leaves them unchanged.
     */
    private void addGame(PrizeGame game, int prizeType, int index) {
        if(prizeType == PrizeKind.KIND_ONE) {
            if(luckyDrawGames == null){
                luckyDrawGames = new ArrayList<PrizeGame>();
            }
            if(index == 0) {
                luckyDrawGames.clear();
            }
            luckyDrawGames.add(game);
        }else {
            if(registerGames == null) {
                registerGames = new ArrayList<PrizeGame>();
            }
            if(index== 0) {
                registerGames.clear();
            }

            registerGames.add(game);
        }
    }

    public boolean hasNoRegisterGames() {
        if (registerGames == null || registerGames.size() == 0) {
            return true;
        }

        return false;
    }

    public boolean isExpired() {
        return this.expired;
    }

    static public boolean isGameExpired(PrizeGame game) {
        return isDateExpired(game.endDate);
    }

    static public boolean isDateExpired(String endDate) {
        // Compares endDate with the string DateUtil.formatDate builds in yyyy-MM-dd HH:mm:ss form;
        // a negative comparison counts as expired.
        if (DateUtil.compareDate(endDate, DateUtil.formatDate("", "yyyy-MM-dd HH:mm:ss", 0)) < 0) {
            return true;
        }
        return false;
    }

    /**
     * isValid is checked before each onResult, so a callback whose owner has gone away is silently
     * skipped.
     */
    public interface PrizeCallback {
        void onResult(boolean result);
        boolean isValid();
    }

    public void loadRegisterPrizes(String userId,final PrizeCallback callback) {
        String url = String.format("%s/mall/index.php/Prize/get_register_prize_info", ApiClient.httpsBaseUrl);
        NetRequest req = new NetRequest(url, false, 0);
        req.addParam("userid", userId);
        req.setListener(new CallbackListener() {
            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public void onCallback(Object param, String content, boolean ret) {
                // ret is the network result. On success the old prizes are cleared before parsing,
                // and the callback still receives ret unchanged when ResponseUtil rejects the
                // body.
                if(ret){
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        if(ResponseUtil.isSuccess(jsonObject,content)) {
                            if(prizes != null){
                                prizes.clear();
                            }
                            int prizeCount = JsonUtil.getInt(jsonObject,"prize_count");
                            // Items are read only when prize_count is positive; if no item parses,
                            // prizes stays cleared, or null on the first call.
                            if( prizeCount> 0) {
                                JSONArray jsonArray = jsonObject.getJSONArray("items");
                                for(int i = 0; i < jsonArray.length(); ++i) {
                                    JSONObject object = (JSONObject) jsonArray.get(i);
                                    Prize prize = Prize.parse(object);
                                    if(prize != null) {
                                        if(prizes == null) {
                                            prizes = new ArrayList<Prize>();
                                        }
                                        prizes.add(prize);
                                    }

                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ret = false;
                    }
                }

                if (callback != null && callback.isValid()) {
                    callback.onResult(ret);
                }
            }
        });

        req.send();
    }

    public void loadRegisterGames(String userId, final PrizeCallback callback) {
        String url = String.format("%s/mall/index.php/Prize/get_register_prize_game", ApiClient.httpsBaseUrl);
        NetRequest req = new NetRequest(url, false, 0);
        req.addParam("userid", userId);
        req.setListener(new CallbackListener() {
            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public void onCallback(Object param, String content, boolean ret) {
                if(ret){
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        if(ResponseUtil.isSuccess(jsonObject,content)) {
                            // Each server game is added as KIND_ONE, so this fills luckyDrawGames;
                            // only the game name is set and the other PrizeGame fields keep their
                            // defaults.
                            JSONArray jsonArray = (JSONArray) jsonObject.get("items");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject obj = (JSONObject) jsonArray.get(i);
                                PrizeGame prizeGame = new PrizeGame();
                                prizeGame.game = JsonUtil.getString(obj, "game");
                                addGame(prizeGame, PrizeKind.KIND_ONE, i);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ret = false;
                    }
                }

                if (callback != null && callback.isValid()) {
                    callback.onResult(ret);
                }
            }
        });

        req.send();
    }

    public void load(final PrizeCallback callback){
        String updateFlag =  SettingsStore.get(PRIZE_UPDATE_FLAG_KEY);
        // A flag of "1" means the last parse succeeded, so the download is skipped and syncGames
        // reads the existing local file with success true.
        if(updateFlag != null &&  updateFlag.equals("1")) {
            syncGames(true, callback);
        }
        else {
            FileDownloader downloader = new FileDownloader();
            downloader.setUrl(getGamesJsonUrl());
            downloader.setFilePath(getLocalGamesJsonPath());
            downloader.setListener(new FileDownloader.DownloadListener() {

                @Override
                public boolean isActive() {
                    return true;
                }

                @Override
                public void onFinished(Object param, boolean ret, String msg) {
                    // Reached on every finished download; ret decides whether syncGames reads the
                    // file.
                    status = 1;
                    String tag = ret?"success":"failure";
                    String.format(
                            "[dxy]download luck draw games.json finish, ret = %s, err = %s", tag, msg);
                    // The download result goes into syncGames as the success flag.
                    syncGames(ret, callback);
                }
            });

            downloader.start();
        }
    }

    private String getGamesJsonUrl(){
        return String.format("%s/lucky_draw/games.json", ApiClient.staticJsonUrl);
    }

    private String getLocalGamesJsonPath(){
        return GameApp.getDataPath("/lucky_draw/") + "game.json";
    }

    /**
     * Reads the local games.json only when success is true; a read error returns false, otherwise
     * the parse result is returned.
     */
    private boolean loadGameFile(boolean success, int type){
        if (success) {
            success = false;
            try {
                String path = getLocalGamesJsonPath();
                File f = new File(path);
                InputStream is = new FileInputStream(f);
                byte[] buffer = new byte[is.available()];
                is.read(buffer);
                is.close();

                String temp_json = new String(buffer, "UTF-8");
                success = parseGameJson(temp_json,type);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    private boolean parseGameJson(String temp_json,int type){
        // Clears registerGames before parsing, so a parse that fails midway leaves that list
        // partly filled or empty.
        clearGames();

        String startDate = "";
        String endDate = "";
        try {
            JSONObject jsonObject = new JSONObject(temp_json);
            JsonUtil.getString(jsonObject, "ver");
            // zip_ver and zip_url are kept in fields that syncGames reads right after this parse.
            zipVer = JsonUtil.getString(jsonObject, "zip_ver");
            zipUrl = JsonUtil.getString(jsonObject, "zip_url");
            startDate = JsonUtil.getString(jsonObject, "start_date");
            endDate = JsonUtil.getString(jsonObject, "end_date");

            // An expired file returns true before reading items, so registerGames stays empty and
            // expired is set.
            if (isDateExpired(endDate)) {
                expired = true;
                return true;
            }
            JSONArray jsonArray = (JSONArray) jsonObject.get("items");
            for (int i = 0; i < jsonArray.length(); ++i) {
                JSONObject obj = (JSONObject) jsonArray.get(i);
                PrizeGame prizeGame = new PrizeGame();
                prizeGame.game = JsonUtil.getString(obj, "game");
                // Any nonzero need_server counts as true. Per-game dates fall back to the
                // file-level start_date and end_date, so a game without its own end_date inherits
                // the file's.
                prizeGame.needServer = JsonUtil.getInt(obj, "need_server", 0) != 0;
                prizeGame.startDate = JsonUtil.getString(obj, "start_date", startDate);
                prizeGame.endDate = JsonUtil.getString(obj, "end_date", endDate);
                prizeGame.resVer = JsonUtil.getString(obj, "res_ver");
                prizeGame.resUrl = JsonUtil.getString(obj, "res_url");
                // Added as KIND_TWO, so these games land in registerGames.
                addGame(prizeGame, PrizeKind.KIND_TWO, i);
            }
        }catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private void clearGames(){
        if(registerGames != null){
            registerGames.clear();
        }

    }

    /**
     * Uses the game name as the key prefix, so each game's resources are versioned apart from the
     * platform zip.
     */
    public void updateGame(PrizeGame prizeGame, final PrizeCallback callback) {
        checkAndUpdate(prizeGame.game, prizeGame.resUrl, prizeGame.resVer, -1, callback);
    }

    private void syncGames(boolean success, final PrizeCallback callback) {
        // The flag tracks whether the local file parsed. If it did not, the flag becomes "0", and
        // the next load downloads games.json again.
        if (loadGameFile(success,PrizeKind.KIND_ONE)) {
            SettingsStore.put(PRIZE_UPDATE_FLAG_KEY, "1");
        }
        else {

            SettingsStore.put(PRIZE_UPDATE_FLAG_KEY, "0");
        }

        // Branches on the success value passed in, not on the parse result, so a successful
        // download whose file fails to parse still goes on to check the zip.
        if (success) {
            if(expired){
                notifyCallback(callback, true);
            }else{
                // Uses the zip_url and zip_ver just parsed, under the fixed product name
                // "platform".
                checkAndUpdate("platform", zipUrl, zipVer, -1, callback);
            }
        }
        else {
            notifyCallback(callback, false);
        }
    }

    private String zipVer = "";
    private String zipUrl = "";

    private void checkAndUpdate(String productName, String url, String version, int type, final PrizeCallback callback) {
        // An empty URL means nothing to fetch, and the callback gets true.
        if(url.equals("")){
            notifyCallback(callback, true);
            return;
        }

        boolean needUpdate = false;

        // For productName "platform" the keys are "lucky_drawplatform_zip_ver" and
        // "lucky_drawplatform_zip_url".
        String key_ver= "lucky_draw" + productName + "_zip_ver";
        String key_url = "lucky_draw" + productName + "_zip_url";
        String localVer = SettingsStore.get(key_ver);

        String localUrl = SettingsStore.get(key_url);
        // A missing or different stored URL forces a download whatever the versions say.
        if (localUrl == null || !localUrl.equals(url)) {
            // 如果 url 变化了，还是需要更新一次
            needUpdate = true;
        }

        if (!needUpdate) {
            // With the same URL, a download happens when no version is stored, or when a non-empty
            // server version compares greater than the stored one. Example: stored "1.2" against
            // server "1.3" downloads if compareVersion returns a positive value, while an empty
            // server version never triggers one.
            if (localVer == null) {
                needUpdate = true;
            }
            else if (version.length() != 0 && ResponseUtil.compareVersion(version, localVer) > 0) {
                needUpdate = true;
            }
        }

        if (!needUpdate) {
            notifyCallback(callback, true);
        }
        else {
            downloadZip(callback, productName, url, version, type);
        }
    }

    static public String getLuckyDrawDir() {
        return GameApp.getDataPath("lucky_draw");
    }

    private void downloadZip(final PrizeCallback callback, final String productName, final String url, final String version, final int type) {
        FileDownloader downloader = new FileDownloader();
        downloader.setUrl(url);
        final String dir = getLuckyDrawDir();
        // The zip is saved in the lucky-draw data directory and unpacked into that same directory.
        final String zipPath = dir + "res.zip";
        downloader.setFilePath(zipPath);
        downloader.setListener(new FileDownloader.DownloadListener() {

            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public void onFinished(Object param, boolean ret, String msg) {
                // 如果下载失败，这里记录的url/ver将还是之前下载成功的url/ver，保证之前可以使用的版本；
                if (ret) {
                    File f = new File(zipPath);
                    // Unpacking, deleting the zip and saving the keys happen only when the
                    // download succeeded and the file exists. A failed download leaves the earlier
                    // saved pair in place, so the next check tries again.
                    if (f.exists()) {
                        // 解压
                        ZipUtil.unzipTo(f, dir);

                        // 解压完成后删除zip文件
                        f.delete();
                        // 记录已经下载的url/version
                        String key_ver = "lucky_draw" + productName + "_zip_ver";
                        String key_url = "lucky_draw" + productName + "_zip_url";
                        // type is passed through as the expiry argument to SettingsStore; both
                        // callers here pass -1.
                        SettingsStore.putWithExpiry(key_ver, version, type);
                        SettingsStore.putWithExpiry(key_url, url, type);
                    }
                }
                // Reports the download result even when the zip file turned out to be missing.
                notifyCallback(callback, ret);
            }
        });

        downloader.start();
    }

    private void notifyCallback(PrizeCallback callback, boolean result) {
        if (callback != null && callback.isValid()) {
            callback.onResult(result);
        }
    }
}
