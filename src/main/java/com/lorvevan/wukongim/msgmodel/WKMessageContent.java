package com.lorvevan.wukongim.msgmodel;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import java.util.List;

/**
 * The content of a message. A subclass per content type encodes its fields to the payload JSON and
 * decodes them back; it is registered with MsgManager.registerContentMsg. The payload also carries
 * "type" and, when set, "mention" ({"all":1,"uids":[...]}), which the SDK writes and reads.
 */
public class WKMessageContent implements Parcelable {
    public int type;
    /** 1: the message mentions everyone. */
    public int mentionAll;
    /** The mentioned uids, or null. */
    public List<String> mentionInfo;

    public WKMessageContent() {
    }

    protected WKMessageContent(Parcel in) {
        type = in.readInt();
        mentionAll = in.readInt();
        mentionInfo = in.createStringArrayList();
    }

    public JSONObject encodeMsg() {
        return new JSONObject();
    }

    public WKMessageContent decodeMsg(JSONObject jsonObject) {
        return this;
    }

    public String getDisplayContent() {
        return "";
    }

    public String getSearchableWord() {
        return getDisplayContent();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(mentionAll);
        dest.writeStringList(mentionInfo);
    }

    public static final Creator<WKMessageContent> CREATOR = new Creator<WKMessageContent>() {
        @Override
        public WKMessageContent createFromParcel(Parcel in) {
            return new WKMessageContent(in);
        }

        @Override
        public WKMessageContent[] newArray(int size) {
            return new WKMessageContent[size];
        }
    };
}
