/*
 * Defines a video favorites table as column name constants plus parallel columnNames and
 * columnTypes lists, twelve entries each. They have the form LDBHelper.Table implementations hand
 * to create_table_sql, which pairs them by index, so position i of both lists must describe the
 * same column.
 */
package co.mitera.mydlinkaccess.favorite;

import java.util.LinkedList;
import java.util.List;

public interface VideoDBSchema {
    // Column id of video table
    public static final String ID = "_id";
    public static final String OBJECTID = "object_id";
    public static final String TITLE = "title";
    public static final String PATH = "path";
    public static final String REF_PATH = "ref_path";
    public static final String THUMBNAIL_PATH = "thumbnail_path";
    public static final String MIME_TYPE = "mime_type";
    public static final String DURATION = "duration";
    public static final String SIZE = "size";
    public static final String ADD_TIMESTAMP = "add_timestamp";
    public static final String MAC_ADDRESS = "mac_address";

    public static final String DATE_TAKEN = "date_taken";

    /**
     * This order, not the order of the constants above, is the column order of the created table;
     * ref_path ends up last, at index 11.
     */
    public static List<String> columnNames = new LinkedList<String>() {
        {
            add(ID);
            add(OBJECTID);
            add(TITLE);
            add(PATH);
            add(THUMBNAIL_PATH);
            add(SIZE);
            add(MIME_TYPE);
            add(DURATION);
            add(DATE_TAKEN);

            add(ADD_TIMESTAMP);
            add(MAC_ADDRESS);
            add(REF_PATH);
        }
    };

    public static List<String> columnTypes = new LinkedList<String>() {
        {
            add("INTEGER PRIMARY KEY AUTOINCREMENT");   // id
            add("INTEGER DEFAULT 0");       //object_id
            add("TEXT DEFAULT ''");   //title
            add("TEXT DEFAULT ''");   //path
            add("TEXT DEFAULT ''");              //Thumbnail path
            add("BIGINT DEFAULT 0");        //size
            add("TEXT DEFAULT ''");             //mime_type
            add("INTEGER DEFAULT 0");       //duration
            // date_taken, add_timestamp, mac_address and ref_path have no default, so each is null
            // in any row inserted without it.
            add("TIMESTAMP");         //date_taken
            add("TIMESTAMP");         //add_timestamp
            add("TEXT");    //mac_address
            add("TEXT");              //refpath
        }
    };
}
