/*
 * Builds and maintains the app's SQLite database from a list of table descriptions. Each Table
 * supplies a name and parallel column-name and column-type lists. create_table_sql turns one into
 * a CREATE TABLE statement, and onCreate runs it for every table. onUpgrade and recreateTable drop
 * tables and rebuild them empty, discarding their rows.
 */
package co.mitera.mydlinkaccess.favorite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Iterator;
import java.util.List;

public class LDBHelper extends SQLiteOpenHelper {

    // Database Version
    public static final int DB_VERSION = 1;
    // Database Name
    public static final String DB_NAME = "mydlink_access.db";

    /**
     * Tables handled by onCreate and onUpgrade; the caller's array is kept by reference.
     */
    Table[] tables;

    public LDBHelper(Context context, String db_name, int dbVersion, Table[] tbls) {
        super(context, db_name, null, dbVersion);
        tables = tbls;
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        for (Table tbl : tables) {
            db.execSQL(create_table_sql(tbl));
        }
    }


    /**
     * Any version change drops every table in tables and creates it empty, so all stored favorites
     * are lost on upgrade.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
            for (Table tbl : tables)
                recreateTable(db, tbl);
    }

    //Drop the table and recreate it
    public void recreateTable(SQLiteDatabase db, Table tbl) {
        db.execSQL("DROP TABLE IF EXISTS " + tbl.getTableName());
        // Create tables again
        db.execSQL(create_table_sql(tbl));
    }

    /**
     * getWritableDatabase lets SQLiteOpenHelper run onCreate or onUpgrade first if needed; the
     * table is then emptied by dropping and recreating it.
     */
    public void recreateTable(Table tbl) {
        // Open db connection
        SQLiteDatabase db = this.getWritableDatabase();
        recreateTable(db, tbl);
    }

    public interface Table {
        public String getTableName();

        public List<String> getColumnNames();

        public List<String> getColumnTypes();
    }

    /**
     * Pairs names and types by position: names [a, b] and types [INTEGER, TEXT] for table t give
     * "CREATE TABLE t (a INTEGER, b TEXT);". The type list must be at least as long as the name
     * list or next() throws NoSuchElementException; extra types are ignored. An empty name list
     * gives "CREATE TABLE t ();".
     */
    public static String create_table_sql(Table tbl) {
        Iterator<String> columnNameIterator = tbl.getColumnNames().iterator();
        Iterator<String> columnTypeIterator = tbl.getColumnTypes().iterator();

        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(tbl.getTableName()).append(" (");

        boolean hasNext = columnNameIterator.hasNext();
        if (!hasNext)
            return sql.append(");").toString();
        else
            while (hasNext) {
                sql.append(columnNameIterator.next()).append(" ").append(columnTypeIterator.next());

                hasNext = columnNameIterator.hasNext();
                if (hasNext) {
                    sql.append(", ");
                } else {
                    sql.append(");");
                }
            }

        return sql.toString();
    }
}
