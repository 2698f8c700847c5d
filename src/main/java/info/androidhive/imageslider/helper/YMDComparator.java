/*
 * Sorts image grid items newest first by comparing their time values with rhs and lhs swapped.
 */
package info.androidhive.imageslider.helper;

import info.androidhive.imageslider.model.ImageGridItem;

import java.util.Comparator;

public class YMDComparator implements Comparator<ImageGridItem> {

    @Override
    public int compare(ImageGridItem lhs, ImageGridItem rhs) {
        // reverse order
        return rhs.getTime().compareTo(lhs.getTime());
    }
}
