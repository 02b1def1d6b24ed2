/*
 * Column names shared by the table schema, the provider's lease check and the lock store's values.
 */
package net.vallara.hyperdata.structure;

import android.provider.BaseColumns;

public class StructureContract {

    /**
     * Inherits _ID from BaseColumns, which StructureDbHelper uses as the primary key.
     */
    public static abstract class Columns implements BaseColumns {
        public static String KEY_COLUMN = "CONTENT_DATA_KEY";
        public static String VALUE_COLUMN = "CONTENT_DATA_VALUE";
        public static String EXPIRES_COLUMN = "CONTENT_DATA_EXPIRES";
        public static String START_TIME_COLUMN = "CONTENT_DATA_START_TIME";
    }
}
