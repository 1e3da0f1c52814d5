/*
 * Turns an album image picked for QR scanning into a Bitmap in two steps. getPath resolves the
 * picker's Uri to a file path, and loadBitmap decodes that file. Document Uris are resolved by
 * their provider authority. Other content Uris are looked up through their "_data" column, and
 * file Uris give their path directly. Every failure along the way ends in null, so callers need to
 * check each result.
 */
package com.telralor.game.qrcode.image;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads an album image picked for QR decoding: resolves the picker's Uri to a file path and
 * decodes the file.
 */
public class BitmapLoader {

    /**
     * Decodes the file at the given path; null when the path is null or the file can't be decoded.
     */
    public static Bitmap loadBitmap(String path) {
        if (path == null) {
            return null;
        }
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(path));
            // BitmapFactory returns null when the data is not a decodable image, so this also
            // returns null then.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        } finally {
            // The stream is closed on every path, including a failed decode. A failure while
            // closing is ignored.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
    }

    /**
     * The file path behind a picker Uri: document Uris (external storage, downloads, media),
     * content Uris with a _data column, and file Uris. Null when no path can be found.
     */
    public static String getPath(Context context, Uri uri) {
        // A null Uri simply means no path.
        if (uri == null) {
            return null;
        }

        // Only three document authorities are recognized; any other one falls through to null.
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String authority = uri.getAuthority();
            String docId = DocumentsContract.getDocumentId(uri);

            if ("com.android.externalstorage.documents".equals(authority)) {
                // "primary:DCIM/qr.png"
                String[] split = docId.split(":");
                // Only the primary volume is mapped, giving the external storage directory plus
                // the relative part. A docId without ':' or naming another volume gives null.
                if (split.length > 1 && "primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if ("com.android.providers.downloads.documents".equals(authority)) {
                try {
                    // The downloads docId must parse as a long; any other id ends in null rather
                    // than an exception.
                    Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                    return getDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            } else if ("com.android.providers.media.documents".equals(authority)) {
                // "image:1234"
                String[] split = docId.split(":");
                // The part before ':' selects the media table, and the part after it is the row
                // id. Types other than image, video or audio give null.
                if (split.length > 1) {
                    Uri contentUri = null;
                    if ("image".equals(split[0])) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equals(split[0])) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equals(split[0])) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    }
                    if (contentUri != null) {
                        // The row is matched by its _id, which is passed as a selection argument.
                        return getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
                    }
                }
            }
            return null;
        }

        // Any other content Uri is queried directly; file Uris give their path as is.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    /**
     * Returns the _data value of the first row matching the query. It returns null for no rows, a
     * missing column or a RuntimeException from the provider, and the cursor is always closed.
     */
    private static String getDataColumn(Context context, Uri uri, String selection,
                                        String[] selectionArgs) {
        final String column = MediaStore.MediaColumns.DATA;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{column}, selection,
                    selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                // getColumnIndex returns -1 when the provider does not expose the column.
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (RuntimeException e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
