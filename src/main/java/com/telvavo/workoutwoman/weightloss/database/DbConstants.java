/*
 * SQL text for the training and workout tables and their where-clauses, built by String.format
 * from fixed column names. Both tables use the composite primary key (id, language), so the same
 * id can hold one row per language.
 */
package com.telvavo.workoutwoman.weightloss.database;

public class DbConstants {

    /**
     * Column order is id, language, title, type INTEGER, content, _index INTEGER. The format
     * arguments must stay aligned with the %s slots.
     */
    public static final String TRAINING_TABLE_SQL = String.format(
            "CREATE TABLE %s ( " +
            "%s TEXT, " +
            "%s TEXT, " +
            "%s TEXT, " +
            "%s INTEGER, " +
            "%s TEXT, " +
            "%s INTEGER, " +
            "PRIMARY KEY(%s, %s))",
            "training_data",
            "id",
            "language",
            "title",
            "type",
            "content",
            "_index",
            "id",
            "language");

    public static final String WORKOUT_TABLE_SQL = String.format(
            "CREATE TABLE %s ( " +
            "%s TEXT, " +
            "%s TEXT, " +
            "%s TEXT, " +
            "%s TEXT, " +
            "PRIMARY KEY(%s, %s))",
            "workout_data",
            "id",
            "language",
            "title",
            "content",
            "id",
            "language");

    /**
     * Each ? binds to selection arguments in order. For example, ID_LANGUAGE_TYPE_WHERE needs
     * three values: id, then language, then type.
     */
    public static final String LANGUAGE_WHERE =
            String.format("%s = ?", "language");

    public static final String ID_LANGUAGE_WHERE =
            String.format("%s = ? AND %s = ?", "id", "language");

    public static final String LANGUAGE_TYPE_WHERE =
            String.format("%s = ? AND %s = ?", "language", "type");

    public static final String ID_LANGUAGE_TYPE_WHERE =
            String.format("%s = ? AND %s = ? AND %s = ?",
                    "id", "language", "type");
}
