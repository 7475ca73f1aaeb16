/*
 * Filled by Gson, with field names that match the JSON keys directly. Every value stays a string,
 * numeric ones such as bid_price, imp, click and ctr included, so any arithmetic is left to
 * callers.
 */
package showcase.adplay.com.adplayshowcase.util;

/**
 * One campaign report row as the API's JSON gives it.
 */
public class Reports {
    private String campaign_name;
    private String bid_price;
    private String imp;
    private String click;
    private String ctr;
    private String progress;

    public String getCampaign_name() {
        return campaign_name;
    }

    public String getBid_price() {
        return bid_price;
    }

    public String getImp() {
        return imp;
    }

    public String getClick() {
        return click;
    }

    public String getCtr() {
        return ctr;
    }

    public String getProgress() {
        return progress;
    }
}
