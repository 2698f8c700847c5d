/*
 * Holds a date label and the photos under it as public mutable fields.
 */
package info.androidhive.imageslider.model;

import co.mitera.mydlinkaccess.model.Photo;

import java.util.ArrayList;

public class PhotoGroup {
    public String date_string;
    public ArrayList<Photo> photo_list;
}
