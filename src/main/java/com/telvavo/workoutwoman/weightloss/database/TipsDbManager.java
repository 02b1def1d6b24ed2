/*
 * A singleton over tips.db in the app's files directory, opened directly with
 * openOrCreateDatabase, so no table is created here. The tips table has to come from the bundled
 * file that copyTipsDatabase places on disk. Lookups filter by tip index and the current language
 * code from CommonUtils, and readTip turns each row into a TipBean. saveTip writes back through
 * toContentValues with replace semantics. copyTipsDatabase touches only the file, so it has to run
 * before the singleton first opens it for the copied contents to be read.
 */
package com.telvavo.workoutwoman.weightloss.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telvavo.workoutwoman.weightloss.tips.TipBean;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;
import com.telvavo.workoutwoman.weightloss.util.FileUtils;

import net.vallara.land.context.AppContextHolder;
import net.vallara.land.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TipsDbManager {

    private SQLiteDatabase db;
    private static TipsDbManager instance;


    public static TipsDbManager getInstance() {

        if (instance == null) {
            synchronized (TipsDbManager.class) {
                if (instance == null) {
                    instance = new TipsDbManager();
                }
            }
        }
        return instance;
    }

    private TipsDbManager() {
        File file = new File(AppContextHolder.getInstance().getContext().getFilesDir(), "tips.db");
        // If the file is missing, an empty database is created; queries on the missing tips table
        // then fail, get logged, and return null or an empty list.
        db = SQLiteDatabase.openOrCreateDatabase(file, null);
    }

    public void saveTip(TipBean tipBean) {
        db.beginTransaction();
        try {
            // A null tip writes nothing, but the transaction is still marked successful.
            if (tipBean != null) {
                ContentValues contentValues = toContentValues(tipBean);
                if (contentValues != null) {
                    // A row that conflicts on a unique column is replaced instead of failing the
                    // insert.
                    db.replaceOrThrow("tips", null, contentValues);
                }

            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("TipsDBManager", hashCode() + "   replaceTipList : Exception = " + e.toString());
        } finally {
            db.endTransaction();
        }
    }


    private TipBean queryTip(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupby,
                             String having, String orderBy, String limit) {

        TipBean tipBean = null;
        Cursor c = null;
        try {

            c = db.query(distinct, table, columns, selection, selectionArgs, groupby, having, orderBy, limit);

            // Only the first row is read; any further matches are ignored.
            if (c != null && c.moveToNext()) {
                tipBean = readTip(c);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("TipsDBManager", "query: Exception = " + e.toString());
        } finally {
            closeCursor(c);
        }

        return tipBean;
    }


    private List<TipBean> queryTipList(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupby,
                                       String having, String orderBy, String limit) {

        List<TipBean> list = new ArrayList<>();
        Cursor c = null;
        try {
            c = db.query(distinct, table, columns, selection, selectionArgs, groupby, having, orderBy, limit);
            // Rows are collected in cursor order, so the orderBy argument decides the list order.
            while (c != null && c.moveToNext()) {
                list.add(readTip(c));
            }

        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("TipsDBManager", "queryTipList: Exception = " + e.toString());
        } finally {
            closeCursor(c);
        }

        return list;
    }


    private TipBean readTip(Cursor c) {
        int index = c.getInt(c.getColumnIndex("tip_index"));
        String title = c.getString(c.getColumnIndex("title"));
        String content = c.getString(c.getColumnIndex("content"));
        String image = c.getString(c.getColumnIndex("image_url"));
        String lang = c.getString(c.getColumnIndex("lang"));
        int liked = c.getInt(c.getColumnIndex("liked"));

        return new TipBean(index, title, content, image, lang, liked);
    }

    private ContentValues toContentValues(TipBean tipBean) {
        ContentValues values = new ContentValues();
        values.put("tip_index", tipBean.getIndex());
        values.put("title", tipBean.getTitle());
        values.put("content", tipBean.getContent());
        values.put("image_url", tipBean.getImageUrl());
        values.put("lang", tipBean.getLang());
        values.put("liked", tipBean.getLiked());
        return values;
    }

    private void closeCursor(Cursor mCursor) {
        if (mCursor != null) {
            try {
                mCursor.close();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * 从Tip中，根据index和当前帮助文档的语言进行获取
     */
    public TipBean getTip(int index) {
        String selectionArgs[] = new String[2];
        selectionArgs[0] = String.valueOf(index);
        // The language comes from the device settings, so a tip that exists only in another
        // language yields null.
        selectionArgs[1] = CommonUtils.getLanguageCode(AppContextHolder.getInstance().getContext());
        return queryTip(true, "tips", null, "tip_index = ? AND lang = ?", selectionArgs, null, null, null, String.valueOf(1));
    }

    /**
     * 从Tip中，获取index在indexStart和indexEnd之间的条目，并按index排序
     *
     * @param isReverse true:从大到小, false:从小到大
     */
    public List<TipBean> getTipRange(int indexStart, int indexEnd, boolean isReverse) {
        String lang = CommonUtils.getLanguageCode(AppContextHolder.getInstance().getContext());
        String selectionArgs[] = new String[3];
        selectionArgs[0] = String.valueOf(indexStart);
        selectionArgs[1] = String.valueOf(indexEnd);
        selectionArgs[2] = lang;
        // Both bounds are inclusive. For example, start 3 and end 5 return indices 3, 4 and 5,
        // while a start greater than the end matches nothing.
        String selection = "tip_index >= ? AND tip_index <= ? AND lang = ?";
        String orderBy = "tip_index";
        if (isReverse) {
            // This produces "tip_index desc", so results run from the highest index to the lowest.
            orderBy += " desc";
        }
        return queryTipList(true, "tips", null, selection, selectionArgs, null, null, orderBy, null);
    }

    public static void copyTipsDatabase() {
        // Every file whose name starts with "tips.db" is removed, which also clears companion
        // files such as a leftover journal next to the old copy.
        FileUtils.deleteFilesWithPrefix(AppContextHolder.getInstance().getContext().getFilesDir().toString(), "tips.db");
        // The asset is copied to the same path that the constructor opens.
        FileUtils.copyAssetToFile("db/tips.db", new File(AppContextHolder.getInstance().getContext().getFilesDir(), "tips.db").getAbsolutePath());
    }
}
