/*
 * Plain data holder for a channel: its id, enabled flag and JSON items.
 */
package app.model;

import org.json.JSONArray;

public class ChannelEntry {

    public String id;
    public Boolean enabled;
    public JSONArray items;

    public String getId() {
        return id;
    }
}
