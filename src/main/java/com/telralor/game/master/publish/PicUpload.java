/*
 * Uploads product pictures for one listing through the ImageUploadQueue machinery, tagging each
 * upload with the listing's dbno, game, category and a type code. uploadWithParams must run before
 * any upload starts, because createUploader and createDeleteRequest read the fields it sets.
 * upload records the type and queues paths. The queue then obtains uploaders through
 * createUploader, which reads type at that moment.
 */
package com.telralor.game.master.publish;

import com.telralor.game.master.FileUploader;
import com.telralor.game.master.ImageUploadQueue;
import com.telralor.game.master.NetRequest;
import com.telralor.game.master.network.ApiClient;

public class PicUpload extends ImageUploadQueue {

    String gameName;
    String category;
    String dbno;
    public final static int TYPE_DETAIL = 0;
    public final static int TYPE_PIC = 0;
    int type = TYPE_DETAIL;

    @Override
    protected NetRequest createDeleteRequest(String[] paths, int type) {
        String url = String.format("%s/mall/index.php/attachment/del_pic",
                ApiClient.httpsBaseUrl);

        NetRequest request = new NetRequest(url, true, 1);
        request.addParam("dbno", dbno);

        return request;
    }

    public void upload(int type, String[] paths) {
        this.type = type;
        super.addPaths(paths);
    }

    @Override
    public FileUploader createUploader() {
        String url = String.format("%s/mall/index.php/attachment/upload_product_pic",
                ApiClient.httpsBaseUrl);

        FileUploader uploader = new FileUploader();
        uploader.setUrl(url);
        uploader.setIncludeUserParams(true);
        uploader.addParam("dbno", dbno);
        uploader.addParam("game", gameName);
        uploader.addParam("category", category);
        // The type is read when the uploader is built, so calling upload with another type affects
        // uploaders created after that call.
        uploader.addParam("type", "" + type);

        return uploader;
    }

    public void uploadWithParams(String gameName, String category, String dbno,
            final UploadListener listener) {
        this.gameName = gameName;
        this.category = category;
        this.dbno = dbno;
        super.start(listener);
    }
}
