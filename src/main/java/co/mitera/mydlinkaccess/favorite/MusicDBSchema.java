/*
 * Defines the music favorites table as column name constants plus two parallel lists, columnNames
 * and columnTypes, which LDBHelper.create_table_sql joins by position into a CREATE TABLE
 * statement. Both lists hold 14 entries, and each index of one must describe the same column as
 * that index of the other.
 */
package co.mitera.mydlinkaccess.favorite;

import java.util.LinkedList;
import java.util.List;

public interface MusicDBSchema {
    // Column id of track table
    public static final String ID = "_id";
    public static final String OBJECTID = "object_id";
    public static final String TITLE = "title";
    public static final String PATH = "_data";
    public static final String REF_PATH = "ref_path";
    public static final String ALBUM = "album";
    public static final String ARTIST = "artist";
    public static final String DURATION = "duration";
    public static final String ARTIST_ID = "artist_id";
    public static final String ALBUM_ID = "album_id";
    public static final String SIZE = "_size";
    public static final String ADD_TIMESTAMP = "add_timestamp";
    public static final String MAC_ADDRESS = "mac_address";
    public static final String FILENAME = "filename";

    /**
     * Filled by an anonymous LinkedList subclass's instance initializer when the interface is
     * first used; this order is the column order of the created table.
     */
    public static List<String> columnNames = new LinkedList<String>() {
        {
            add(ID);
            add(OBJECTID);
            add(TITLE);
            add(PATH);
            add(REF_PATH);
            add(ALBUM);
            add(ARTIST);
            add(DURATION);
            add(ARTIST_ID);
            add(ALBUM_ID);
            add(SIZE);
            add(ADD_TIMESTAMP);
            add(MAC_ADDRESS);
            add(FILENAME);
        }
    };

    /**
     * When an insert omits a column, only _id and the columns given a DEFAULT here get a value.
     * ref_path has no default, so it stays null until set, and that null is what the favorite
     * queries test.
     */
    public static List<String> columnTypes = new LinkedList<String>() {
        {
            add("INTEGER PRIMARY KEY AUTOINCREMENT");   // id
            add("INTEGER DEFAULT 0");       //object_id
            add("TEXT DEFAULT ''");   //title
            add("TEXT DEFAULT ''");   //path
            add("TEXT");              //refpath
            add("TEXT DEFAULT ''");   //album
            add("TEXT DEFAULT ''");   //artist
            add("INTEGER DEFAULT 0");       //duration
            add("INTEGER");       //artist_id
            add("INTEGER");       //album_id
            add("INTEGER");       //size
            add("TIMESTAMP");         //timestamp
            add("TEXT");    //mac_address
            add("STRING");    //filename
        }
    };
}
