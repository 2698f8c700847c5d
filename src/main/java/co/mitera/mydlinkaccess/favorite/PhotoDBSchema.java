/*
 * Defines the photo favorites table as name constants plus parallel columnNames and columnTypes
 * lists, sixteen entries each, which LDBHelper joins by index into a CREATE TABLE statement. The
 * list order, not the order of the constants, fixes each column's position.
 */
package co.mitera.mydlinkaccess.favorite;

import java.util.LinkedList;
import java.util.List;

public interface PhotoDBSchema {
    // Column id of photo table
    public static final String ID = "_id";
    public static final String OBJECTID = "object_id";
    public static final String TITLE = "title";
    public static final String PATH = "path";
    public static final String REF_PATH = "ref_path";
    public static final String THUMBNAIL_PATH = "thumbnail_path";
    public static final String ALBUM = "album";
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    public static final String MIME_TYPE = "mime_type";

    public static final String SIZE = "size";
    public static final String ADD_TIMESTAMP = "add_timestamp";
    public static final String MAC_ADDRESS = "mac_address";

    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String DATE_TAKEN = "date_taken";

    /**
     * Position matters because PhotoListHelper.getAll and get read columns by index:
     * thumbnail_path is 4, size 6, width 8, height 9, date_taken 12, add_timestamp 13 and ref_path
     * 15. Inserting or moving a name here shifts those reads.
     */
    public static List<String> columnNames = new LinkedList<String>() {
        {
            add(ID);
            add(OBJECTID);
            add(TITLE);
            add(PATH);
            add(THUMBNAIL_PATH);
            add(ALBUM);
            add(SIZE);
            add(MIME_TYPE);
            add(WIDTH);
            add(HEIGHT);
            add(LATITUDE);
            add(LONGITUDE);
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
            add("TEXT DEFAULT ''");                //album
            add("BIGINT DEFAULT 0");        //size
            add("TEXT DEFAULT ''");             //mime_type
            // Width and height are declared TEXT; PhotoObject carries them as strings, and getAll
            // parses them back to int.
            add("TEXT DEFAULT ''");             //width
            add("TEXT DEFAULT ''");             //height
            add("DOUBLE PRECISION DEFAULT 0.0");              //latitude
            add("DOUBLE PRECISION DEFAULT 0.0");              //longitude
            add("TIMESTAMP");         //date_taken
            add("TIMESTAMP");         //add_timestamp
            add("TEXT");    //mac_address
            // ref_path has no default, so a row added without it is null there and getAll skips
            // it.
            add("TEXT");    //refpath
        }
    };
}
