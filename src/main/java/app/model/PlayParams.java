/*
 * Mutable set of values the player is opened with: codes, names and the episode, channel and guide
 * JSON arrays; only channelCode also has a setter.
 */
package app.model;

import org.json.JSONArray;

public class PlayParams {

    public String title;
    public String videoName;
    public String videoCode;
    public String contentCode;
    public String imageCode;
    public String contentType;
    public String cuid;
    public String playProfile;
    public JSONArray episodes;
    public String playRecord;
    public String description;
    public String category;
    public String typeCode;
    public String channelCode;
    public JSONArray channels;
    public JSONArray epgs;

    public void setChannelCode(String channelCode) {
        this.channelCode = channelCode;
    }
}
