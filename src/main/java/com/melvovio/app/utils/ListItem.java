package com.melvovio.app.utils;

/**
 * One row of a list: an id, a title, the value shown below it, a second line and an image url.
 */
public class ListItem {

    private final String id;
    private final String title;
    private final String value;
    /**
     * TCListObjectAdapter does not show sub2.
     */
    private final String sub2;
    private final String imageUrl;
    /** The text the list's filter looks for the typed text in. */
    private String searchText;

    /**
     * searchText is not set here and stays null until setSearchText.
     */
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

    public String getSub2() {
        return sub2;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }
}
