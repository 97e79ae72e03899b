/*
 * Holds a menu entry's title, subtitle and image resource id, set once in the constructor and only
 * read afterwards; it can be written with Java serialization.
 */
package it.galremex.santorosario.data;

import java.io.Serializable;

public class MainMenuItem implements Serializable {
    private String title;
    private String subTitle;
    private int photoRes;

    public MainMenuItem( String title, String subTitle, int photoRes) {
        this.title = title;
        this.subTitle = subTitle;
        this.photoRes = photoRes;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public int getPhotoRes() {
        return photoRes;
    }
}
