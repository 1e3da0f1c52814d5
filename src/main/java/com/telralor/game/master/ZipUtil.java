/*
 * Extracts the entries of a zip archive into a folder, skipping any entry whose name is absolute
 * or contains a ".." segment. Directory entries are created directly, and file entries go through
 * createFileWithParents, which builds missing folders first. Both unzip methods return 0 in every
 * case, including a missing archive or an IOException, which is only logged.
 */
package com.telralor.game.master;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtil {
    public static int unzip(String zipFilePath, String folderName) {
        File inputFile = new File(zipFilePath);
        if (!inputFile.exists()) {
            return 0;
        }
        return unzipTo(inputFile, folderName);
    }

    /**
     * folderName is joined by plain concatenation, so it should end with a separator, e.g.
     * "/data/out/".
     */
    public static int unzipTo(File inputFile, String folderName) {
        try {
            ZipFile zipFile = new ZipFile(inputFile);

            Enumeration<? extends ZipEntry> e = zipFile.entries();
            byte[] buffer = new byte[1024];
            while (e.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) e.nextElement();
                // Examples: "a/../b" and "/etc/x" are skipped, while "a..b/c" is kept since no
                // whole segment equals "..".
                if (!isRelativeWithinFolder(entry.getName())) {
                    continue;
                }

                if (entry.isDirectory()) {
                    String in = folderName + entry.getName();
                    // The directory name is re-read as GB2312 from its ISO-8859-1 bytes before the
                    // folder is made; file entries keep the name as given.
                    String o = new String(in.getBytes("8859_1"), "GB2312");
                    File fout = new File(o);
                    fout.mkdir();
                } else {
                    File dstFile = createFileWithParents(folderName, entry.getName());
                    OutputStream ous = new BufferedOutputStream(new FileOutputStream(dstFile));
                    InputStream ins = new BufferedInputStream(zipFile.getInputStream(entry));
                    while (true) {
                        // Copies in 1024-byte chunks until the entry stream reports -1.
                        int readLen = ins.read(buffer, 0, 1024);
                        if (readLen == -1)
                            break;
                        ous.write(buffer, 0, readLen);
                    }

                    ins.close();
                    ous.close();
                }
            }
            zipFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return 0;
    }

    private static boolean isRelativeWithinFolder(String name) {
        if (name == null || name.startsWith("/") || name.startsWith("\\")) {
            return false;
        }
        for (String part : name.split("[/\\\\]")) {
            if (part.equals("..")) {
                return false;
            }
        }
        return true;
    }

    public static File createFileWithParents(String folderName, String path) {
        File dstFile;
        // Only '/' separates folders here. "/data/out/" with "a/b/c.txt" creates "/data/out/a/"
        // and "/data/out/a/b/", then returns File("/data/out/a/b/", "c.txt").
        String[] folders = path.split("/");
        if (folders.length > 1) {
            for (int i = 0; i < folders.length - 1; i++) {
                folderName += folders[i] + "/";
                File dir = new File(folderName);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
            }
            dstFile = new File(folderName, folders[folders.length - 1]);
        } else {
            dstFile = new File(folderName, path);
        }
        return dstFile;
    }
}
