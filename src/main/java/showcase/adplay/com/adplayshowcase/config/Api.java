/*
 * Fixed server locations for the app's network code: two base addresses, a relative path for the
 * report upload, and full addresses for document, item, category and notification data.
 */
package showcase.adplay.com.adplayshowcase.config;

public class Api {
    public static final String BASE_URL = "http://demo.showcase.example/";
    public static final String BASE_URL2 = "https://beacon.showcase.example/";
    public static final String URL_MIR = "adplayconnectp/mir-save";
    public static final String GET_PDF = "https://connect.showcase.example/pdf-data?limit=5";
    /**
     * The address ends in an open query parameter, so callers append a category id to complete it.
     */
    public static final String GET_ITEM = "https://connect.showcase.example/addata?cat_id=";
    public static final String GET_CAT = "https://connect.showcase.example/categoryapi";
    public static final String EST_API_GET_NOTIF_DATA = "live-campaigns";
    
}
