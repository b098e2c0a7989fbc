package com.melvovio.app.modules.place;

/**
 * Names shared by the place screens, such as fragment tags.
 */
class PlaceConstants {
    /** The tag of the map fragment inside the place detail. */
    static final String MAP_FRAGMENT = "place_map";
}
