/*
 * Holds the home screen catalog. It downloads or reads home.json and parses it into titled
 * sections of game codes plus one flat list of GameConfig objects, and it passes ad sections to a
 * HomeAdLoader. start drives the home update: it uses the saved file when a stored flag allows,
 * otherwise downloads it, then checks whether a resource zip must be fetched, reporting through
 * the UpdateListener. Per-game data is requested by code through putTradeInfo. That call queues
 * DataListeners, builds a HomeCatalog from local files or downloads them within a retry budget,
 * and notifies the queued listeners when a load ends.
 */
package com.telralor.game.master.catalog;

import android.support.annotation.Nullable;

import com.telralor.game.GameApp;
import com.telralor.game.SettingsStore;
import com.telralor.game.chongnengbase.ToastUtil;
import com.telralor.game.master.DownloadQueue;
import com.telralor.game.master.FileDownloader;
import com.telralor.game.master.ZipUtil;
import com.telralor.game.master.live.LiveRoomManager;
import com.telralor.game.master.network.ApiClient;
import com.telralor.game.util.JsonUtil;
import com.telralor.game.util.ResponseUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeDataManager implements GameConfig.GameDataSource {
    private static final Logger LOG = Logger.getLogger(HomeDataManager.class);
    // Home data constants
    public static final String EMPTY = "";
    /**
     * Only MODE_NONE makes loadHomeData run the version check that can refuse a load, and the
     * other modes load unconditionally.
     */
    public static final int MODE_NONE = 0;
    public static final int MODE_CHECK = 1;
    public static final int MODE_FORCE = 2;

    /**
     * Set to "1" after a downloaded home.json parses, and start reads it to decide whether the
     * local copy can be used without downloading.
     */
    private static final String UPDATE_FLAG_KEY = "GameDataUpdateFlag";

    public interface UpdateListener {
        // return true if callback is valid.
        boolean isReady();
        void onUpdate(boolean hasData);
    }

    public interface DataListener {
        // return true if callback is valid.
        boolean isActive();
        void onResult(String whatData, boolean ret);
    }

    //----- 首页游戏数据 -----
    private ArrayList<GameConfig> games = new ArrayList<>();             // 所有首页上的游戏配置
    private ArrayList<Section> sections = new ArrayList<>();             // 首页的游戏段落

    private HomeAdLoader adLoader;

    /**
     * Keyed by game code. cacheStates holds 0 for caches built at startup and 1 for caches built
     * after a download or from files a stored auction key marks as downloaded.
     */
    private HashMap<String, HomeCatalog> gameCaches = new HashMap<>();//<游戏code,HomeCatalog>
    private HashMap<String, Integer> cacheStates = new HashMap<>();//<游戏code,状态>
    private boolean firstLoad = true;

    //---- inner data for home server ---
    private String zipUrl = EMPTY;
    private String version = EMPTY;     // zipUrl version

    /**
     * One queue shared by all codes, so finishing any code notifies and clears the listeners
     * waiting on other codes too.
     */
    private ArrayList<DataListener> pendingListeners;
    private HashMap<String, DownloadQueue> downloaders;
    private HashMap<String, Integer> retryCounts = new HashMap<>();

    public class Section {
        String title;
        /**
         * Stays null until the first addGame, so getGameNames returns null for a section with an
         * empty gamelists array.
         */
        ArrayList<String> gameNames;
        public Section(String title) {
            this.title = title;
        }

        public void addGame(String code) {
            if (gameNames == null) {
                gameNames = new ArrayList<>();
            }
            gameNames.add(code);
        }
        public String getTitle() {
            return title;
        }
        public ArrayList<String> getGameNames() {
            return gameNames;
        }
    }
    // 解析首页游戏数据
    public boolean loadHomeData(String json, int checkMode) {
        boolean ret = false;
        try {
            JSONObject infoObject = new JSONObject(json);
            String newVersion = JsonUtil.getString(infoObject, EMPTY);
            // With MODE_CHECK or MODE_FORCE the file loads whatever its version. With MODE_NONE
            // and a version present, a negative compareVersion result skips the load, keeps all
            // current data and returns false.
            final boolean validCheck = checkMode == MODE_NONE;
            boolean loadData = true;
            if (validCheck && newVersion.length() > 0) {
                int compareRet = ResponseUtil.compareVersion(newVersion, EMPTY);
                if (compareRet < 0) {
                    loadData = false;
                }
            }
            if (loadData) {
                this.version = JsonUtil.getString(infoObject, EMPTY);
                this.zipUrl = JsonUtil.getString(infoObject, "zip_url");

                // Cleared before parsing, so a JSONException later returns false with only the
                // sections and games read so far. A missing sections array throws the same way.
                this.sections.clear();
                this.games.clear();
                // 游戏配置重新创建后，各游戏的目录和 _cfg 需重新读入（本地没有时重新下载）
                this.cacheStates.clear();
                this.gameCaches.clear();
                this.retryCounts.clear();
                JSONArray sectionsObject = (JSONArray) infoObject.get("sections");
                for (int i = 0; i < sectionsObject.length(); i++) {
                    JSONObject section = (JSONObject) sectionsObject.get(i);
                    String sectionType = JsonUtil.getString(section, "type");
                    String sectionTitle = JsonUtil.getString(section, "title");
                    if (sectionType.equals("game")) {
                        Section sl = new Section(sectionTitle);
                        loadSectionGames((JSONArray) section.get("gamelists"), sl);
                        this.sections.add(sl);
                    } else if (sectionType.equals("") || sectionType.equals("header_ad")) {
                        // The loader and its sections persist across reloads, so an ad section the
                        // new file lacks keeps its old settings.
                        if (adLoader == null) {
                            adLoader = new HomeAdLoader();
                        }
                        HomeAdLoader.AdSection adSection;
                        if (sectionType.equals("")) {
                            adSection = adLoader.getFloatAds(true);
                        } else {
                            adSection = adLoader.getHeaderAds(true);
                        }
                        adSection.adId = JsonUtil.getString(section, EMPTY);
                        adSection.title = sectionTitle;
                        adSection.command = JsonUtil.getString(section, "android_ad_command");
                        adSection.param = JsonUtil.getString(section, "android_ad_param");

                        String adImage = JsonUtil.getString(section, "ad_image");
                        // For ad_image "banner" this gives staticBaseUrl +
                        // "/json/image/home/banner.png", and an empty ad_image keeps the previous
                        // URL.
                        if (adImage.length() > 0) {
                            adSection.imageUrl = String.format("%s/json/image/home/%s.png", ApiClient.staticBaseUrl, adImage);
                        }
                    }
                }

                ret = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }
    /**
     * Appends every game to the shared list in section order. A code that appears in two sections
     * is stored twice, and findGame returns the first.
     */
    private void loadSectionGames(JSONArray gameLists, Section sl) throws JSONException {
        int count = gameLists.length();
        for (int k = 0; k < count; k += 1) {
            JSONObject ele = (JSONObject) gameLists.get(k);
            final GameConfig game = new GameConfig();
            game.parseBasicInfo(ele);
            this.games.add(game);
            sl.addGame(game.getCode());
        }
    }

    public int getSectionCount() {
        return sections.size();
    }
    public int indexOfSection(String title) {
        int ret = -1;
        int count = getSectionCount();
        for (int i = 0; i < count; i++) {
            Section section = sections.get(i);
            if (section.title.equals(title)) {
                ret = i;
                break;
            }
        }
        return ret;
    }
    public Section getSection(int index) {
        Section section;
        int count = getSectionCount();
        if (index >= 0 && index < getSectionCount()) {
            section = sections.get(index);
        } else {
            section = null;
        }
        return section;
    }

    // GameDataSource
    @Override
    public int countByType(LiveRoomManager.GameType type) {
        return games.size();
    }
    @Override
    public GameConfig findGameByIndex(LiveRoomManager.GameType type, int index) {
        return games.get(index);
    }
    @Override
    public GameConfig findGame(String code) {
        // Linear search by code in which a null or empty code gives null.
        if (code == null || code.length() == 0) {
            return null;
        }
        int count = this.games.size();
        for (int i = 0; i < count; i += 1) {
            GameConfig game = this.games.get(i);
            if (game.getCode().equals(code)) {
                return game;
            }
        }
        return null;
    }
    @Override
    public void setGames(LiveRoomManager.GameType type, GameConfig[] gameList) {
        games.toArray(gameList);
    }
    @Override
    public String resolveUrl(String url) {
        GameConfig game = this.findGame(url);
        return game == null ? EMPTY : game.title;
    }
    public HomeAdLoader getAdLoader() {
        return adLoader;
    }

    //----------

    @Override
    public HomeCatalog getProductPost(String whatData) {
        return gameCaches.get(whatData);
    }

    @Override
    public int getSortIndex(String whatData) {
        Integer value = cacheStates.get(whatData);
        // Returns 0 for a cache built at startup and 1 for one built from downloaded files. It
        // returns 2 when no cache was built.
        return value == null ? 2 : value;
    }

    @Override
    public SaleItem findRank(String whatData, String itemID) {
        HomeCatalog cache = gameCaches.get(whatData);
        SaleItem item = null;
        if (cache != null) {
            item = cache.getItem(itemID);
        }
        return item;
    }

    public String getAuctionDataKey(String appName) {
        // For appName "poker" this returns "AuctionData_poker", the key that marks a game's files
        // as downloaded.
        return String.format("AuctionData_%s", appName);
    }

    // GameDataSource interfaces
    @Override
    public void putTradeInfo(String what, DataListener listener) {
        this.requestGameData(what, true, listener);
    }

    /**
     * Tries in order: a state-1 cache finishes at once; otherwise a stored auction key triggers a
     * rebuild from disk, and only if that fails does a download follow. With checkUpdate false it
     * ends with false instead. If a download is already running and a listener was given, that
     * listener is queued and is notified when the running download finishes.
     */
    private void requestGameData(String whatData, boolean checkUpdate, @Nullable DataListener listener) {
        if (listener != null) {
            this.addListener(listener);
        }
        final String auctionKey = this.getAuctionDataKey(whatData);
        Integer value = cacheStates.get(whatData);
        boolean isLocal = value != null && value == 1;
        boolean loadOk = isLocal && this.getProductPost(whatData) != null;
        if (loadOk) {
            this.finishLoad(whatData, true);
        } else {
            String key = SettingsStore.get(auctionKey);
            if (key != null) {
                boolean ret = this.buildCache(whatData, 1);
                if (ret) {
                    this.finishLoad(whatData, ret);
                    return;
                }
            }
            if (!checkUpdate) {
                this.finishLoad(whatData, false);
            } else if (this.getDownloader(whatData, false) != null && listener != null) {
                // task is running.
            } else {
                int count = this.decrementRetry(whatData);
                if (count > 0) {
                    DownloadQueue dq = this.getDownloader(whatData, true);
                    dq.start();
                } else {
                    this.finishLoad(whatData, false);
                }
            }
        }
    }

    private void finishLoad(String whatData, boolean ret) {
        if (ret && this.getSortIndex(whatData) == 1) {
            GameConfig game = this.findGame(whatData);
            notifyListeners(whatData, true);
        } else {
            notifyListeners(whatData, ret);
        }
    }

    private void notifyListeners(String whatData, boolean ret) {
        int size = pendingListeners.size();
        for (int i = 0; i < size; i++) {
            DataListener listener = pendingListeners.get(i);
            if (listener.isActive()) {
                listener.onResult(whatData, ret);
            }
        }
        pendingListeners.clear();
    }

    /**
     * The first call stores and returns 10, and later calls return one less, which is stored while
     * not negative. Calls yield 10, 9, down to 1, which is ten downloads, then 0 and then -1
     * repeatedly, blocking downloads until loadHomeData clears the counts.
     */
    private int decrementRetry(String whatData) {
        int ret = 0;
        Integer count = retryCounts.get(whatData);
        if (count == null) {
            count = 10;
            retryCounts.put(whatData, count);
            ret = count;
        } else {
            ret = count - 1;
            if (ret >= 0) {
                retryCounts.put(whatData, ret);
            }
        }
        return ret;
    }

    /**
     * Returns false without touching the maps when the code is not in the parsed games. The old
     * cache is removed first, so a failed rebuild leaves the code uncached with its old state. The
     * cfg file is read into the game, and the game is then passed to HomeCatalog.loadFromFile.
     */
    private boolean buildCache(String whatData, int ret) {
        boolean bRet = false;
        GameConfig game = this.findGame(whatData);
        if (game == null) {
        } else {
            gameCaches.remove(whatData);
            game.loadFromFile(getCfgPath(whatData));
            HomeCatalog cache = new HomeCatalog(whatData);
            bRet = cache.loadFromFile(game, getGameJsonPath(whatData));
            if (bRet) {
                gameCaches.put(whatData, cache);
                cacheStates.put(whatData, ret);
            }
        }
        return bRet;
    }

    private void addListener(DataListener listener) {
        if (this.pendingListeners == null) {
            this.pendingListeners = new ArrayList<>();
        }
        pendingListeners.add(listener);
    }

    /**
     * Creating a queue registers it and enqueues the game URL into <code>.json and the cfg URL
     * into <code>_cfg.json, the same paths buildCache reads. The queue is not started here.
     */
    DownloadQueue getDownloader(final String whatData, boolean autoCreate) {
        if (this.downloaders == null) {
            this.downloaders = new HashMap<>();
        }
        DownloadQueue dq = this.downloaders.get(whatData);
        if (dq != null || !autoCreate) {
            return dq;
        }
        dq = new DownloadQueue();
        this.downloaders.put(whatData, dq);
        dq.enqueue(getGameUrl(whatData), getGameJsonPath(whatData));
        dq.enqueue(getGameAltUrl(whatData), getCfgPath(whatData));
        dq.setListener(new FileDownloader.DownloadListener() {
            @Override
            public boolean isActive() {
                return true;
            }
            @Override
            public void onFinished(Object request, boolean ret, String errorMsg) {
                // Removed first so a later request can start a new download. The auction key is
                // stored only when the cache also builds, so later requests rebuild from disk.
                downloaders.remove(whatData);
                if (ret) {
                    final String auctionKey = getAuctionDataKey(whatData);
                    ret = buildCache(whatData, 1);
                    if (ret) {
                        SettingsStore.put(auctionKey, "1");
                    }
                }
                finishLoad(whatData, ret);
            }
        });
        return dq;
    }

    // ---------- Start update data -----------
    FileDownloader downloadTask = null;
    UpdateListener updateCallback = null;

    public void start(UpdateListener listener) {
        this.updateCallback = listener;

        boolean isReady = false;
        // The local file is used only with the flag "1" and either games already loaded or a
        // MODE_NONE parse succeeding. On the first such success each game's cache is built with
        // state 0.
        String flag = SettingsStore.get(UPDATE_FLAG_KEY);
        if (flag != null && flag.equals("1")) {
            if (games.size() > 0 || this.loadLocalHome(true, MODE_NONE)) {
                isReady = true;
                if (this.firstLoad) {
                    this.firstLoad = false;
                    int count = games.size();
                    for (int i = 0; i < count; i += 1) {
                        final GameConfig game = games.get(i);
                        this.buildCache(game.getCode(), 0);
                    }
                }
                this.notifyUpdate(true);
            }
        }
        if (!isReady) {
            // A running download blocks a second one, and that call only replaces updateCallback.
            if (downloadTask == null) {
                downloadTask = new FileDownloader();
                downloadTask.setUrl(getHomeJsonUrl());
                downloadTask.setFilePath(getLocalHomePath());
                downloadTask.setListener(new FileDownloader.DownloadListener() {
                    @Override
                    public boolean isActive() {
                        return true;
                    }

                    @Override
                    public void onFinished(Object request, boolean ret, String errorMsg) {
                        final String log = String.format("[kmr]download home.json finish, ret = %s, err = %s",
                                ret ? "success" : "failure", errorMsg);
                        LOG.info(log);
                        // Parses with MODE_CHECK, so no version check applies, and success sets
                        // the flag. Whether the download, not the parse, succeeded decides the
                        // next step: the zip check uses zipUrl and version, which keep their old
                        // values if the parse failed.
                        if (loadLocalHome(ret, MODE_CHECK)) {
                            SettingsStore.put(UPDATE_FLAG_KEY, "1");
                        } else {
                            ToastUtil.show(GameApp.getInstance(), ret ? "" : "" + errorMsg);
                        }
                        if (ret) {
                            checkHomeZipUpdate(zipUrl, version);
                        } else {
                            notifyUpdate(false);
                        }
                        downloadTask = null;
                    }
                });
                downloadTask.start();
            }
        }
    }

    private void notifyUpdate(boolean ret) {
        if (updateCallback.isReady()) {
            updateCallback.onUpdate(ret);
        }
    }

    /**
     * A false ret is returned without reading, so a failed download skips parsing. Otherwise the
     * file is read in one call sized by available(), decoded as UTF-8 and parsed with the given
     * mode, and an IOException gives false.
     */
    private boolean loadLocalHome(boolean ret, int mode) {
        if (ret) {
            try {
                String filepath = getLocalHomePath();
                File f = new File(filepath);
                InputStream is = new FileInputStream(f);
                int size = is.available();
                byte[] data = new byte[size];
                is.read(data);
                is.close();
                String json = new String(data, "UTF-8");
                ret = this.loadHomeData(json, mode);
            } catch (IOException e) {
                ret = false;
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * An empty zipUrl reports true at once. A download is needed when the stored URL is missing or
     * different, when the version is missing on either side, or when compareVersion returns a
     * positive value.
     */
    public void checkHomeZipUpdate(String zipUrl, String newVersion) {
        if (zipUrl.equals(EMPTY)) {
            notifyUpdate(true);
            return;
        }
        String oldVersion = SettingsStore.get("home_zip_ver");
        String oldUrl = SettingsStore.get("home_zip_url");
        boolean needUpdate = oldUrl == null || !oldUrl.equals(zipUrl);
        if (!needUpdate) {
            if (oldVersion == null || newVersion.length() == 0) {
                needUpdate = true;
            } else {
                int ret = ResponseUtil.compareVersion(newVersion, oldVersion);
                if (ret > 0) {
                    needUpdate = true;
                }
            }
        }
        if (!needUpdate) {
            notifyUpdate(true);
        } else {
            this.downloadZip("home", zipUrl, newVersion);
        }
    }

    public void checkZipUpdate(final String whatData, String zipUrl, final String newVersion) {
        if (zipUrl.equals(EMPTY)) {
            notifyListeners(whatData, true);
            return;
        }
        String versionKey = whatData + "";
        String urlKey = whatData + "_zip_url";
        String oldVersion = SettingsStore.get(versionKey);
        String oldUrl = SettingsStore.get(urlKey);
        boolean needUpdate = oldUrl == null || !oldUrl.equals(zipUrl);
        if (!needUpdate) {
            int ret = ResponseUtil.compareVersion(newVersion, oldVersion);
            needUpdate = ret > 0;
        }
        if (!needUpdate) {
            notifyListeners(whatData, true);
        } else {
            this.downloadZip(whatData, zipUrl, newVersion);
        }
    }

    /**
     * Saves res.zip in the code's directory, unzips it there, deletes it and stores version and
     * URL with expiry -1L. When the download ends, "home" reports true through onHomeZipDone and
     * other codes report true to the pending listeners.
     */
    private void downloadZip(final String whatData, final String url, final String version) {
        FileDownloader downloader = new FileDownloader();
        downloader.setUrl(url);
        final String subPath = getGameDir(whatData);
        final String zipPath = subPath + "res.zip";
        downloader.setFilePath(zipPath);
        downloader.setListener(new FileDownloader.DownloadListener() {
            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public void onFinished(Object request, boolean ret, String errorMsg) {
                if (ret) {
                    File zipFile = new File(zipPath);
                    if (zipFile.exists()) {
                        ZipUtil.unzipTo(zipFile, subPath);
                        zipFile.delete();
                        String versionKey = whatData + "";
                        String urlKey = whatData + "_zip_url";
                        SettingsStore.putWithExpiry(versionKey, version, -1L);
                        SettingsStore.putWithExpiry(urlKey, url, -1L);
                    }
                }
                if (whatData.equals("home")) {
                    onHomeZipDone();
                } else {
                    notifyListeners(whatData, true);
                }
            }
        });
        downloader.start();
    }

    private void onHomeZipDone() {
        this.notifyUpdate(true);
    }
    // ---------- End update data ------------

    private static String getHomeJsonUrl() {
        return String.format("%s/home/%s/client_games/home2.json", ApiClient.staticJsonUrl, "");
    }

    private String getGameUrl(String whatData) {
        GameConfig game = this.findGame(whatData);
        return game == null ? null : game.buildHomeUrl();
    }

    private String getGameAltUrl(String whatData) {
        GameConfig game = this.findGame(whatData);
        return game == null ? null : game.buildHomeCfgUrl();
    }

    /**
     * home.json and each <code>.json and <code>_cfg.json sit in the data path for null, while zip
     * contents go to the per-code directory.
     */
    private String getLocalHomePath() {
        return GameApp.getDataPath((String) null) + "home.json";
    }

    private static String getCfgPath(String whatData) {
        String path = GameApp.getDataPath((String) null) + whatData;
        return path + "_cfg.json";
    }

    private static String getGameDir(String whatData) {
        return GameApp.getDataPath(whatData);
    }

    private static String getGameJsonPath(String whatData) {
        String path = GameApp.getDataPath((String) null) + whatData;
        return path + ".json";
    }

    /**
     * Points into the directory that downloadZip extracts a code's resource zip into.
     */
    public static String getGameFilePath(String whatData, String fileName) {
        return getGameDir(whatData) + fileName;
    }
}
