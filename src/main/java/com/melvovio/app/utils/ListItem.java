package com.melvovio.app.utils;

/**
 * One row of a list screen: the item's id, its title and a value shown or matched under it (the
 * constructor also takes a second line and an image url).
 */
public class ListItem {

    private final String id;
    private final String title;
    private final String value;
    private final String sub2;
    private final String imageUrl;

    public ListItem(String id, String title, String value, String sub2, String imageUrl) {
        this.id = id;
        this.title = title;
        this.value = value;
        this.sub2 = sub2;
        this.imageUrl = imageUrl;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
