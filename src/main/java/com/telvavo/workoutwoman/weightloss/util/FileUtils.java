/*
 * File helpers. They delete files by name prefix in a directory, copy an app asset to a path,
 * report a file's size as KB or MB text, check whether a file exists, open an input stream, and
 * check that a file starts with a JSON object. I/O failures are printed and swallowed rather than
 * thrown, and streams are released through closeQuietly. isValidJson also deletes a file that
 * fails its check.
 */
package com.telvavo.workoutwoman.weightloss.util;

import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.JsonReader;

import net.vallara.land.context.AppContextHolder;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;

public class FileUtils {

    static class PrefixFilter implements FilenameFilter {
        String prefix;
        public PrefixFilter(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public boolean accept(File dir, String filename) {
            // Case-sensitive prefix match on the bare file name, not on the full path.
            return filename.startsWith(prefix);
        }
    }

    public static void deleteFilesWithPrefix(String targetDir, String prefix) {
        // Does nothing for an empty directory path, a missing or non-directory path, or an empty
        // prefix; an empty prefix would otherwise match every file.
        if(TextUtils.isEmpty(targetDir)) return;
        File file = new File(targetDir);
        if(!file.exists() || !file.isDirectory()) return;
        if(TextUtils.isEmpty(prefix)) return;

        File[] children = file.listFiles(new PrefixFilter(prefix));
        if(children == null || children.length <= 0) return;
        for(File child : children){
            // Subdirectories with matching names are skipped, and the results of delete are
            // ignored.
            if(child.isFile() && child.exists()){
                child.delete();
            }
        }
    }

    public static void copyAssetToFile(String srcFile, String dstFile) {
        File targetFile = new File(dstFile);
        if(targetFile.isFile() && targetFile.exists()) {
            targetFile.delete();
        }
        FileOutputStream fos = null;
        InputStream is = null;
        try {
            fos = new FileOutputStream(dstFile);
            AssetManager am = AppContextHolder.getInstance().getContext().getAssets();
            is = am.open(srcFile);

            byte[] buffer = new byte[1024];
            int count;
            while ((count = is.read(buffer)) != -1) {
                fos.write(buffer, 0, count);
            }

            // Closes explicitly on success. The finally block closes again, which streams
            // tolerate, and it also covers the error path.
            is.close();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(is);
            closeQuietly(fos);
        }
    }

    public static String getFileSizeText(String pathName){
        String sizeText = null;
        FileInputStream fis = null;
        try {
            File file = new File(pathName);
            fis = new FileInputStream(file);
            DecimalFormat df = new DecimalFormat( "#.##" );
            // available() is used as the file size. Above 1000 KB the text switches to MB:
            // 1,536,000 bytes is 1500 KB, which shows as 1.46MB with at most two decimals.
            if ( fis.available()/1024.0 > 1000) {
                sizeText = df.format(fis.available() / 1024.0 / 1024) + "MB";
            } else {
                sizeText = df.format(fis.available() / 1024.0) + "KB";
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(fis);
        }
        // Returns null when the file cannot be opened.
        return sizeText;
    }

    public static boolean fileExists(String pathName) {
        boolean result = true;
        try {
            File file = new File(pathName);
            // Any exception, such as the NullPointerException from a null path, counts as not
            // existing.
            if(!file.exists()) result = false;
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    public static FileInputStream openFileInputStream(String pathName){
        // Returns null both when the file is missing and when opening it fails.
        if (!fileExists(pathName)) return null;
        File file = new File(pathName);
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return fis;
    }

    public static boolean isValidJson(String pathName){
        File file = new File(pathName);
        FileInputStream fis = null;
        try{
            fis = new FileInputStream(file);
            JsonReader reader = new JsonReader(new InputStreamReader(fis));
            // Only checks that the content begins with a JSON object; the rest is never read. On
            // failure the stream is closed and the file is deleted, so callers no longer have the
            // invalid file.
            reader.beginObject();
            reader.close();
        } catch (Exception e){
            e.printStackTrace();
            closeQuietly(fis);
            file.delete();
            return false;
        }
        return true;
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
