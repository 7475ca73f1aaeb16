/*
 * Filled by Gson, with fields named exactly as the JSON keys, so created_at keeps its underscore.
 */
package showcase.adplay.com.adplayshowcase.util;

/**
 * One PDF entry as the API's JSON gives it; created_at is "yyyy-MM-dd HH:mm:ss".
 */
public class PdfClass {
    private String title;
    private String created_at;

    public String getTitle() {
        return title;
    }

    public String getCreated_at() {
        return created_at;
    }
}
