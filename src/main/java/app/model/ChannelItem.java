/*
 * Plain data for one list entry; results is transient, so Java serialization skips it.
 */
package app.model;

import org.json.JSONArray;

public class ChannelItem {

    public int type;
    public String name;
    public String subName;
    public String imageCode;
    public String code;
    public transient JSONArray results;
    public String description;
    public String playRecord;
}
