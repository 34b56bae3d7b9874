/*
 * Holds one noticeboard post parsed from a server JSON object, with its sender, text, id,
 * position, parent id, creation time and distance. Getters format the distance, relative time and
 * avatar URL for display.
 */
package co.calvitro.objects;

import android.text.format.DateUtils;

import co.calvitro.extras.Utils;

import org.json.JSONObject;
import org.jxmpp.util.XmppStringUtils;

public class NoticeboardMessage {
    String username;
    String msg;
    String _id;
    double latitude;
    double longitude;
    int parentId;
    long timestamp;
    int distance;

    public long getTimestamp() {
        return timestamp;
    }

    public String getMsg() {
        return msg;
    }

    public int getDistance() {
        return distance;
    }

    public String getUsername() {
        return username;
    }

    public String getDistanceInKm() {
        return distance + " km";
    }

    public String getAvatarUrl(){
        return Utils.getUserAvatarUrl(getUsername());
    }

    public NoticeboardMessage(JSONObject object) {
        // Keeps the sender's bare JID, so the "username" here is a full bare JID and not just a
        // local part.
        username = XmppStringUtils.parseBareJid(object.optString("from", ""));
        msg = object.optString("msg", "");
        _id = object.optString("_id");
        // optDouble yields NaN when the key is missing, while the missing int and long fields
        // become 0.
        latitude = object.optDouble("lat");
        longitude = object.optDouble("lon");
        parentId = object.optInt("parentId");
        distance = object.optInt("dist");
        timestamp = object.optLong("created");
    }

    public CharSequence getFormattedTime() {
        // Takes the timestamp as milliseconds and gives a span relative to now.
        return DateUtils.getRelativeTimeSpanString(timestamp);
    }


    public String getId() {
        return _id;
    }
}
