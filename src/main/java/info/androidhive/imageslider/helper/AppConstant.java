/*
 * Static constants for grid column counts, grid padding and the accepted image file extensions.
 */
package info.androidhive.imageslider.helper;

import java.util.Arrays;
import java.util.List;

public class AppConstant {
    public static final String PHOTO_ALBUM = "";

    public static final int MUSIC_ALBUM_NUM_OF_COLUMNS = 3;
    public static final int VIDEO_GRID_NUM_OF_COLUMNS = 4;

    public static final int PHOTO_GRID_NUM_OF_COLUMNS = 5;
    public static final int GRID_PADDING = 3;

    /**
     * Extensions are lowercase with no dot, and Arrays.asList gives a fixed-size list, so add or
     * remove throws.
     */
    public static final List<String> FILE_EXTN = Arrays.asList("jpg", "jpeg", "png");
}
