package de.dfki.appdetox.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper for building selections (WHERE clauses) together with their arguments, and for running
 * them as query, update or delete against one table (or join).
 *
 * Each where() call adds one condition in parentheses. By default the conditions are joined with
 * AND; a builder made with {@code new SelectionBuilder(true)} joins them with OR. Because every
 * condition is parenthesised, the result of an OR builder can be handed to another builder's
 * where(), e.g. the provider's "_id=?", giving "(_id=?) AND ((a != ?) OR (b != ?))".
 *
 * Values belong in the selection arguments ("column = ?"), never concatenated into the SQL.
 */
public class SelectionBuilder {

    private final boolean mJoinWithOr;

    private String mTable = null;
    private final Map<String, String> mProjectionMap = new HashMap<String, String>();
    private final StringBuilder mSelection = new StringBuilder();
    private final List<String> mSelectionArgs = new ArrayList<String>();
    private String mGroupBy = null;

    /**
     * Builder whose where conditions are joined with AND.
     */
    public SelectionBuilder() {
        this(false);
    }

    /**
     * @param joinWithOr true to join the where conditions with OR instead of AND
     */
    public SelectionBuilder(boolean joinWithOr) {
        mJoinWithOr = joinWithOr;
    }

    /**
     * Clears table, projection mappings, conditions, arguments and grouping. Whether conditions
     * are joined with AND or OR stays as constructed.
     */
    public SelectionBuilder reset() {
        mTable = null;
        mProjectionMap.clear();
        mSelection.setLength(0);
        mSelectionArgs.clear();
        mGroupBy = null;
        return this;
    }

    /**
     * Adds a condition. A null or empty selection is ignored, as long as it comes without
     * arguments. The arguments replace the selection's "?" in order.
     *
     * @throws IllegalArgumentException if arguments are given without a selection
     */
    public SelectionBuilder where(String selection, String... selectionArgs) {
        if (TextUtils.isEmpty(selection)) {
            if (selectionArgs != null && selectionArgs.length > 0) {
                throw new IllegalArgumentException("Valid selection required when including arguments");
            }
            // Nothing to add
            return this;
        }

        if (mSelection.length() > 0) {
            mSelection.append(mJoinWithOr ? " OR " : " AND ");
        }

        mSelection.append("(").append(selection).append(")");
        if (selectionArgs != null) {
            mSelectionArgs.addAll(Arrays.asList(selectionArgs));
        }

        return this;
    }

    /**
     * Sets the table, or a join expression such as "a LEFT OUTER JOIN b ON a._id=b.a_id".
     */
    public SelectionBuilder table(String table) {
        mTable = table;
        return this;
    }

    /**
     * Qualifies a requested column with its table, for joins where both tables have the column.
     * E.g. mapToTable("_id", "rules") turns "_id" into "rules._id AS _id".
     */
    public SelectionBuilder mapToTable(String column, String table) {
        mProjectionMap.put(column, table + "." + column + " AS " + column);
        return this;
    }

    /**
     * Maps the requested column to the number of non-null values of countedColumn in the group.
     * E.g. mapToCount("violations_count", "rule_id", "rule_breaks") gives
     * "COUNT(rule_breaks.rule_id) AS violations_count".
     */
    public SelectionBuilder mapToCount(String column, String countedColumn, String table) {
        mProjectionMap.put(column, "COUNT(" + table + "." + countedColumn + ") AS " + column);
        return this;
    }

    /**
     * Maps the requested column to the sum of summedColumn in the group.
     * E.g. mapToSum("app_usage_time_sum", "app_usage_usage_duration", "app_usages") gives
     * "SUM(app_usages.app_usage_usage_duration) AS app_usage_time_sum".
     */
    public SelectionBuilder mapToSum(String column, String summedColumn, String table) {
        mProjectionMap.put(column, "SUM(" + table + "." + summedColumn + ") AS " + column);
        return this;
    }

    /**
     * Maps the requested column to the average usage time per day, meant for a query grouped by
     * weekday: the group's summed durations divided by the number of distinct local calendar days
     * among the group's launch timestamps (milliseconds). This equals the average of the daily
     * sums over the days present in the selected rows; days without any selected row do not
     * count. The division is an integer one, so the result is in whole milliseconds.
     *
     * @param column the result column name
     * @param durationColumn column holding the usage duration in ms
     * @param timestampColumn column holding the launch timestamp in ms
     * @param table the table of both columns
     */
    public SelectionBuilder mapToAverageUsageTimeSumPerWeekday(String column, String durationColumn,
                                                               String timestampColumn, String table) {
        String day = "date(" + table + "." + timestampColumn + " / 1000, 'unixepoch', 'localtime')";
        mProjectionMap.put(column, "(SUM(" + table + "." + durationColumn + ") / COUNT(DISTINCT "
                + day + ")) AS " + column);
        return this;
    }

    /**
     * Groups the query result. Repeated calls add further group terms.
     */
    public SelectionBuilder groupBy(String groupBy) {
        if (TextUtils.isEmpty(groupBy)) {
            return this;
        }
        if (mGroupBy == null) {
            mGroupBy = groupBy;
        } else {
            mGroupBy = mGroupBy + ", " + groupBy;
        }
        return this;
    }

    /**
     * Returns the conditions built so far, e.g. "(a = ?) AND (b = 0)", or an empty string if there
     * are none.
     */
    public String getSelection() {
        return mSelection.toString();
    }

    /**
     * Returns the arguments in the order of their "?" in {@link #getSelection()}.
     */
    public String[] getSelectionArgs() {
        return mSelectionArgs.toArray(new String[mSelectionArgs.size()]);
    }

    /**
     * Runs the query. Requested columns that have a mapping (mapToTable, mapToCount, ...) are
     * replaced by their expression; the caller's array is not changed. Null columns select all.
     * The orderBy string goes at the end of the statement, so it may carry a LIMIT.
     */
    public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
        assertTable();
        return db.query(mTable, mapColumns(columns), getSelection(), getSelectionArgs(), mGroupBy,
                null, orderBy);
    }

    /**
     * Updates the selected rows and returns their number. Grouping and mappings are not used.
     */
    public int update(SQLiteDatabase db, ContentValues values) {
        assertTable();
        return db.update(mTable, values, getSelection(), getSelectionArgs());
    }

    /**
     * Deletes the selected rows and returns their number; without conditions every row goes.
     */
    public int delete(SQLiteDatabase db) {
        assertTable();
        return db.delete(mTable, getSelection(), getSelectionArgs());
    }

    private void assertTable() {
        if (mTable == null) {
            throw new IllegalStateException("Table not specified");
        }
    }

    private String[] mapColumns(String[] columns) {
        if (columns == null) {
            return null;
        }
        String[] mapped = new String[columns.length];
        for (int i = 0; i < columns.length; i++) {
            String target = mProjectionMap.get(columns[i]);
            mapped[i] = (target != null) ? target : columns[i];
        }
        return mapped;
    }
}
