/*
 * Holds one list item filled by Gson. SerializedName maps the snake_case keys onto the camelCase
 * fields, and a key missing from the JSON leaves its field null.
 */
package showcase.adplay.com.adplayshowcase.util;

import com.google.gson.annotations.SerializedName;

/**
 * A category or an ad as the API's JSON gives it: categories carry a name, ads a title, both an
 * icon URL.
 */
public class AddItem {
    private String id;
    private String icon;
    @SerializedName("category_name")
    private String categoryName;
    @SerializedName("ad_title")
    private String adTitle;

    public String getId() {
        return id;
    }

    public String getIcon() {
        return icon;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getAdTitle() {
        return adTitle;
    }
}
