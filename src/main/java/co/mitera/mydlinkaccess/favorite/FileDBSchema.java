/*
 * Names the columns of the favorite file table and their SQL types, as two lists matched by index.
 * FileListHelper's schema class returns both lists through the LDBHelper.Table methods.
 */
package co.mitera.mydlinkaccess.favorite;

import java.util.LinkedList;
import java.util.List;

public interface FileDBSchema {

	public static final String ID = "_id";
	public static final String OBJECTID = "object_id";
    public static final String TITLE = "title";
    public static final String PATH = "path";
    public static final String SIZE = "size";
    public static final String MIME_TYPE = "mime_type";
    public static final String DATE_TAKEN = "date_taken";
    public static final String ICON_NAME = "icon_name";
	public static final String ADD_TIMESTAMP = "add_timestamp";
	public static final String MAC_ADDRESS = "mac_address";
	public static final String REF_PATH = "ref_path";
    
	/**
	 * Order matters: columnTypes must stay aligned with this list, and FileListHelper reads cursor
	 * columns by position, so index 2 is title, 3 is path and 10 is ref_path.
	 */
	public static final List<String> columnNames = new LinkedList<String>() {{
	        add(ID);
	        add(OBJECTID);
	        add(TITLE);
	        add(PATH);
	        add(SIZE);
	        add(MIME_TYPE);
	        add(DATE_TAKEN);
	        add(ICON_NAME);
	        add(ADD_TIMESTAMP);
	        add(MAC_ADDRESS);
	        add(REF_PATH);         
	    }};
	public static final List<String> columnTypes = new LinkedList<String>() {{
	        add("INTEGER PRIMARY KEY AUTOINCREMENT");
	        add("INTEGER DEFAULT 0");
	        add("TEXT DEFAULT ''");
	        add("TEXT DEFAULT ''");
	        add("BIGINT DEFAULT 0");
	        add("TEXT DEFAULT ''");
	        // The two timestamp columns, date_taken and add_timestamp, have no default, and
	        // mac_address and ref_path may be null.
	        add("TIMESTAMP");
	        add("TEXT DEFAULT ''");
	        add("TIMESTAMP");
	        add("TEXT");
	        add("TEXT");
	    }};
}
