/*
 * Models one chat entry, either a person or a multi-user chat room, keyed by bare JID and
 * username. Six constructors build it from a bare JID, the own profile in SharedPreferences, a
 * Bundle, a server JSON object, a database cursor row or a roster item. toBundle, toContentValues
 * and saveToSharedPreference write subsets of the fields back out. user_group places the entry in
 * a list group, and muc_type sets what may be posted in a room. equals compares usernames only, so
 * lookups in lists match on username even when other fields differ.
 */
package co.calvitro.objects;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateUtils;

import co.calvitro.R;
import co.calvitro.database.ChatsDb;
import co.calvitro.extras.Constants;
import co.calvitro.extras.Utils;

import java.util.Set;

import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONObject;
import org.jxmpp.util.XmppStringUtils;

public class ChatUser {

    public String real_name;
    public String username;
    /**
     * One of the UserGroups values; stays NORMAL (0) unless a constructor or setUserGroup sets it.
     */
    public int user_group;
    /**
     * A MultiUserChatType level where lower means more rights; e.g. 5 allows text but not photos,
     * and 9 allows nothing.
     */
    public int muc_type;
    public int unread_msgs;
    public long lastMessageTime;
    public boolean isOnline;
    public int num_online;
    public int gender;
    private boolean isOpen;
    public String bare_jid;
    /**
     * Seconds since the epoch, since getLastActiveString multiplies it by 1000; 0 means unknown.
     */
    public long lastActive;

    /**
     * Set through setModerator and carried through a Bundle, but not written by toContentValues or
     * read from a cursor.
     */
    private boolean canModerateChat;//Indicates if current user can moderate chat

    private String tags;

    public int getAge() {
        // 0 counts as unset and reads as 16, so a user restored from a Bundle or cursor, where age
        // is never set, shows 16.
        return age == 0 ? 16 : age;
    }

    public String getGenderString() {
        // Only 0 is female; any other value, including the SharedPreferences default of 1, reads
        // as male.
        return gender == 0 ? "female" : "male";
    }

    public String getGenderShortString() {
        return gender == 0 ? "f" : "m";
    }

    public String getCountryString() {
        // An index past the end of the list is reset to 0 in the field itself, so the call can
        // change the object.
        if (country >= Constants.countriesList.length)
            country = 0;
        return Constants.countriesList[country];
    }

    public String getAgeSexString() {
        StringBuilder build = new StringBuilder();
        // For example, age 0 and gender 1 give "16/m".
        build.append(getAge()).append("/").append(getGenderShortString());
        return build.toString();
    }

    public String getAslString() {
        StringBuilder build = new StringBuilder();
        // Same as getAgeSexString plus the lowercased country, e.g. "16/m/" followed by the
        // country name.
        build.append(getAge()).append("/").append(getGenderShortString()).append("/");
        build.append(getCountryString().toLowerCase());
        return build.toString();
    }

    private String email;
    private String phone;
    private String about;

    public String getEmailPhoneString() {
        StringBuilder builder = new StringBuilder();
        // The email and its " ~ " separator are added only when the email is non-empty; the phone
        // is always appended.
        if (!StringUtils.isNullOrEmpty(email)) {
            builder.append(email).append(" ~ ");
        }
        builder.append(phone);
        return builder.toString();
    }


    public String getAbout() {
        return about;
    }

    private int relationship;
    private int interestedIn;

    public String getRealName() {
        // Falls back to the username when no real name is set, the same rule as getDisplayName.
        return StringUtils.isNullOrEmpty(real_name) ? username : real_name;
    }

    /**
     * Returns the relationship status and the interest, joined by " ~ interested in "
     */
    public String getRelationShipInterestedString(Resources r) {
        // relationship and interestedIn are used directly as indexes into these resource arrays,
        // so their values must stay within the arrays' lengths.
        String[] relation = r.getStringArray(R.array.relationship_entries);
        String[] interested = r.getStringArray(R.array.interested_entries);
        StringBuilder b = new StringBuilder();
        b.append(relation[relationship]).append(" ~ interested in ").append(interested[interestedIn]);
        return b.toString();
    }

    private int age;
    private int country;
    /**
     * The JSON constructor defaults it to -1 for "unknown"; the other constructors leave 0, which
     * counts as a known distance.
     */
    private double distance_in_km;
    public String lastMessage;

    public class MultiUserChatType {
        public static final int _can_post_anything = 0;
        public static final int _can_post_text_only = 5;
        public static final int _cannot_post = 9;
    }

    public boolean can_post() {
        // Levels below 9 may post, so 0 and 5 can and 9 cannot.
        return muc_type < MultiUserChatType._cannot_post;
    }

    public boolean can_post_photos() {
        // Only levels below 5 may post photos, so 0 can and 5 cannot.
        return muc_type < MultiUserChatType._can_post_text_only;
    }

    public class UserGroups {
        public static final int NORMAL = 0;
        public static final int BLOCKED = 1;
        public static final int MUTED = 2;
        /**
         * Marks a pending contact request; TotalDataSet files these users under its first group.
         */
        public static final int INCOMING_CONTACT = -1;
    }


    /**
     * Matches on username alone, so two entries with the same username but different JIDs or
     * fields count as equal in indexOf and remove.
     */
    @Override
    public boolean equals(Object u) {
        if (u instanceof ChatUser)
            return username.equals(((ChatUser) u).username);
        return false;
    }

    /**
     * Builds a user from a bare JID.
     */
    public ChatUser(String m_bare_jid) {
        // username is the JID's local part; a room JID also gets the can-post-anything level.
        bare_jid = m_bare_jid;
        username = XmppStringUtils.parseLocalpart(bare_jid);
        if (Utils.isFromMuc(m_bare_jid))
            muc_type = MultiUserChatType._can_post_anything;
    }

    private int chatcolor;

    public boolean hasDistanceString() {
        return distance_in_km > -1;
    }

    public CharSequence getLastActiveString(Context context) {
        // DateUtils wants milliseconds, hence the factor of 1000; the last argument asks for
        // abbreviated units.
        return lastActive == 0 ? "a long time ago" : DateUtils.getRelativeTimeSpanString(context, lastActive * 1000, true);
    }

    public String getDistanceString() {
        // The km value is truncated, not rounded: 12.7 gives "12 kms away".
        return distance_in_km == 0 ? "< 1km away" : String.valueOf((int) distance_in_km) + " kms away";
    }

    public ChatUser(SharedPreferences prefs) {
        // Reads the keys that saveToSharedPreference writes; the country sits under "counter" in
        // both places.
        username = prefs.getString("username", "");
        bare_jid = Utils.fromUsernameToJid(username);
        // Defaults differ from the field defaults: age 16, gender 1 and country index 1.
        age = prefs.getInt("age", 16);
        gender = prefs.getInt("gender", 1);
        country = prefs.getInt("counter", 1);
    }

    /**
     * Restores a user saved with toBundle()
     */
    public ChatUser(Bundle b) {
        // Only the keys written by toBundle are restored; age, country, profile text and message
        // data keep their defaults.
        user_group = b.getInt("user_group");
        real_name = b.getString("real_name");
        username = b.getString("username");
        isOpen = b.getBoolean("isOpen");
        muc_type = b.getInt("muc_type");
        gender = b.getInt("gender");
        bare_jid = b.getString("bare_jid");
        user_group = b.getInt("user_group");
        canModerateChat = b.getBoolean("canModerateChat");
    }

    public void saveToSharedPreference(SharedPreferences prefs) {
        // Writes more keys (about, interestedIn, email, phone) than the SharedPreferences
        // constructor reads back; commit writes synchronously.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("username", username);
        editor.putInt("age", age);
        editor.putString("about", about);
        editor.putInt("gender", gender);
        editor.putInt("counter", country);
        editor.putInt("interestedIn", interestedIn);
        editor.putString("email", email);
        editor.putString("phone", phone);
        editor.commit();
    }

    public ChatUser(JSONObject ob) {

        username = ob.optString("username");
        // When "jid" is absent, the JID is built from the username, and that JID decides the
        // person-or-room branch below.
        bare_jid = ob.optString("jid", Utils.fromUsernameToJid(username));
        if (!Utils.isFromMuc(bare_jid)) {
            real_name = ob.optString("realname");
            gender = ob.optInt("gender");
            age = ob.optInt("age");
            country = ob.optInt("country");
            email = ob.optString("email");
            phone = ob.optString("phone");
            about = ob.optString("about");
            relationship = ob.optInt("relationship");
            interestedIn = ob.optInt("interestedIn");
            isOnline = ob.optBoolean("isonline");
            lastActive = ob.optLong("lastactive");
            about = ob.optString("about");
            // -1 is kept as the unknown marker that hasDistanceString checks.
            distance_in_km = ob.optDouble("distance_in_km",-1);
        } else {
            real_name = ob.optString("realname");
            // The level comes from "muc_type", else "perms", else 5 (text only).
            muc_type = ob.optInt("muc_type",ob.optInt("perms",MultiUserChatType._can_post_text_only));
            num_online = ob.optInt("num_online");
            about = ob.optString("about");
        }
        // A missing key gives 0, which getChatColor turns into black.
        chatcolor = ob.optInt("chatcolor");
    }

    public int getChatColor() {
        return chatcolor == 0 ? Color.BLACK : chatcolor;
    }

    @Override
    public String toString() {
        return bare_jid;
    }

    public ChatUser(Cursor c, ChatsDb.ChatUserIndices index) {
        // Column positions come from the caller's index holder; only the listing fields and
        // last-message data are loaded.
        this.username = c.getString(index.username);
        this.real_name = c.getString(index.real_name);
        this.user_group = c.getInt(index.user_group);
        this.bare_jid = c.getString(index.jid);
        this.muc_type = c.getInt(index.muc_role);
        // Stored as 1 or 0, matching what toContentValues writes.
        this.isOpen = c.getInt(index.isopen) == 1;
        lastMessage = c.getString(index.lastMessage);
        lastMessageTime = c.getLong(index.lastMessageTime);
    }


    public void updateLastMessage(ChatMessage msg) {
        // lastMessageTime is in milliseconds from the message date, unlike lastActive, which is in
        // seconds.
        lastMessage = msg.message.getBody();
        lastMessageTime = msg.date.getTime();
    }

    public boolean isUserBlocked() {
        return user_group == UserGroups.BLOCKED;
    }

    public void setUserGroup(int grp) {
        this.user_group = grp;
    }

    public boolean isMUC() {
        // 0, the can-post-anything value, is also every contact's, so a room is known by its JID.
        return muc_type > 0 || Utils.isFromMuc(bare_jid);
    }

    public void setMucRole(int role) {
        muc_type = role;
    }

    public boolean isUserMuted() {
        return user_group == UserGroups.MUTED;
    }

    public boolean isUserIncomingContact() {
        return user_group == UserGroups.INCOMING_CONTACT;
    }

    public void openChat() {
        isOpen = true;
    }

    public void closeChat() {
        isOpen = false;
    }

    public boolean isOpen() {
        return this.isOpen;
    }

    public String getDisplayName() {
        if (real_name == null || real_name.equals(""))
            return username;
        return real_name;
    }

    public ChatUser(RosterPacket.Item item) {
        // The room check runs on the roster JID before the local part is taken.
        bare_jid = item.getUser();
        if (Utils.isFromMuc(bare_jid))
            muc_type = MultiUserChatType._can_post_anything;
        username = XmppStringUtils.parseLocalpart(bare_jid);
        real_name = item.getName();
        Set<String> groupNames = item.getGroupNames();
        // A "blocked" or "muted" group name sets user_group; if both are present, the one iterated
        // last wins, and other names leave it NORMAL.
        if (groupNames != null && groupNames.size() > 0) {
            for (String gn : groupNames) {
                if (gn.equals("blocked")) {
                    user_group = UserGroups.BLOCKED;
                } else if (gn.equals("muted")) {
                    user_group = UserGroups.MUTED;
                }
            }
        }
    }

    public String getUserAvatarUrl() {
        return Utils.getUserAvatarUrl(username);
    }

    public Bundle toBundle() {
        // The same keys the Bundle constructor reads back.
        Bundle b = new Bundle();
        b.putString("username", username);
        b.putString("real_name", real_name);
        b.putInt("user_group", user_group);
        b.putBoolean("isOpen", isOpen);
        b.putInt("muc_type", muc_type);
        b.putInt("gender", gender);
        b.putString("bare_jid", bare_jid);
        b.putInt("user_group", user_group);
        b.putBoolean("canModerateChat", canModerateChat);
        return b;
    }

    public boolean isFemale() {
        return gender == 0;
    }

    public ContentValues toContentValues() {

        ContentValues values = new ContentValues();
        // Column names for the database row; isOpen becomes 1 or 0 and the about text goes under
        // "status_update".
        values.put("uname", username);
        values.put("rname", real_name);
        values.put("user_group", user_group);
        values.put("muc_type", muc_type);
        values.put("isopen", isOpen ? 1 : 0);
        values.put("jid", bare_jid);
        values.put("status_update", getAbout());
        return values;
    }

    public String getBare_jid() {
        return bare_jid;
    }


    public void setModerator(boolean canmoderate) {
        canModerateChat = canmoderate;
    }

    public boolean canModerateChat() {
        return canModerateChat;
    }
}
