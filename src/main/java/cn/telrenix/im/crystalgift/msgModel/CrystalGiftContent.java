/*
 * Holds the content of a gift chat message, carried as JSON and as an Android Parcel. encodeMsg
 * writes several fields under more than one key name. decodeMsg reads those names in a fixed
 * preference order with defaults, so payloads using either naming decode into the same fields. The
 * asset type decides whether previews and search show the message as a gift or as a legacy packet.
 * The Parcel constructor and writeToParcel must keep the same field order.
 */
package cn.telrenix.im.crystalgift.msgModel;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorvevan.wukongim.msgmodel.WKMessageContent;

import org.json.JSONException;
import org.json.JSONObject;

public class CrystalGiftContent extends WKMessageContent {
    /**
     * Only "BRICK" or "CRYSTAL", in any case, counts as compatible; a payload lacking asset_type
     * decodes to "" and is treated as legacy.
     */
    public String assetType;
    public String describe;//红包描述
    public String fallbackText;
    public int giftType;
    public long coverId;
    public String giftId;
    public int schemaVersion;
    public String status;
    public String giftTypeName;//红包名称
    public String myGiftStatusName;//我的红包状态
    public String exclusiveUid;//专属接收人的uid
    /**
     * Sets the inherited type code to 9 and defaults the asset to BRICK, so a newly built gift is
     * compatible before any decode.
     */
    public CrystalGiftContent() {
        this.type = 9;
        assetType = "BRICK";
    }

    @Override
    public JSONObject encodeMsg() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("asset_type", assetType);
            jsonObject.put("describe", describe);
            jsonObject.put("gift_type", giftType);
            jsonObject.put("cover_id", coverId);
            jsonObject.put("gift_id", giftId);
            jsonObject.put("gift_type_name", giftTypeName);
            jsonObject.put("my_gift_status_name", myGiftStatusName);
            jsonObject.put("exclusive_uid", exclusiveUid);
            // These are aliases: giftId is also written as envelope_id and red_pack_id, giftType
            // as envelope_type and red_pack_type, describe as remark, and exclusiveUid as
            // recipient_uid, so readers using either naming find them.
            jsonObject.put("envelope_id", giftId);
            jsonObject.put("envelope_type", giftType);
            jsonObject.put("remark", describe);
            jsonObject.put("recipient_uid", exclusiveUid);
            jsonObject.put("red_pack_id", giftId);
            jsonObject.put("red_pack_type", giftType);
            jsonObject.put("schema_version", schemaVersion);
            jsonObject.put("status", status);
            jsonObject.put("fallback_text", fallbackText);
        } catch (JSONException e) {
            // A JSONException is only logged; the partly filled object is still returned.
            e.printStackTrace();
        }

        return jsonObject;
    }

    @Override
    public WKMessageContent decodeMsg(JSONObject jsonObject) {
        // The fields sit under "content" (as the server sends them) or at the top level (as
        // encodeMsg writes them).
        JSONObject content = jsonObject.optJSONObject("content");
        if (content == null) {
            content = jsonObject;
        }
        this.assetType = content.optString("asset_type");
        // Each nested default makes the outer key win: remark is preferred over describe, and the
        // result is "" when both are missing.
        this.describe = content.optString("remark", content.optString("describe"));
        // The lookup order is envelope_type, then gift_type, then red_pack_type, ending at 0 when
        // none is present.
        this.giftType = content.optInt("envelope_type", content.optInt("gift_type", content.optInt("red_pack_type")));
        this.coverId = content.optLong("cover_id");
        // The id is looked up as envelope_id, then gift_id, then red_pack_id, mirroring the three
        // keys encodeMsg writes.
        this.giftId = content.optString("envelope_id", content.optString("gift_id", content.optString("red_pack_id")));
        this.giftTypeName = content.optString("gift_type_name", content.optString("red_pack_type_name", "金豆"));
        this.myGiftStatusName = content.optString("my_gift_status_name");
        this.exclusiveUid = content.optString("recipient_uid", content.optString("exclusive_uid"));
        // A missing schema_version reads as 1; a missing fallback_text or gift type name likewise
        // gets a fixed default text.
        this.schemaVersion = content.optInt("schema_version", 1);
        this.status = content.optString("status");
        this.fallbackText = content.optString("fallback_text", "收到一份金豆，请升级到最新版本查看");
        return this;
    }

    @Override
    public String getDisplayContent() {
        // Compatible assets show the gift label, and any other asset type, including an empty one,
        // shows the legacy-packet label; getSearchableWord applies the same rule.
        return isBrickCompatible() ? "[金豆]" : "[旧版红包]";
    }

    @Override
    public String getSearchableWord() {
        return isBrickCompatible() ? "[金豆]" : "[旧版红包]";
    }

    public boolean isBrickCompatible() {
        return "BRICK".equalsIgnoreCase(assetType) || "CRYSTAL".equalsIgnoreCase(assetType);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, after the superclass state;
     * reordering or adding a field on one side only would misalign every later read.
     */
    protected CrystalGiftContent(Parcel in) {
        super(in);
        assetType = in.readString();
        describe = in.readString();
        giftType = in.readInt();
        coverId = in.readLong();
        giftId = in.readString();
        giftTypeName = in.readString();
        myGiftStatusName = in.readString();
        exclusiveUid = in.readString();
        schemaVersion = in.readInt();
        status = in.readString();
        fallbackText = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(assetType);
        dest.writeString(describe);
        dest.writeInt(giftType);
        dest.writeLong(coverId);
        dest.writeString(giftId);
        dest.writeString(giftTypeName);
        dest.writeString(myGiftStatusName);
        dest.writeString(exclusiveUid);
        dest.writeInt(schemaVersion);
        dest.writeString(status);
        dest.writeString(fallbackText);
    }

    public static final Parcelable.Creator<CrystalGiftContent> CREATOR = new Parcelable.Creator<CrystalGiftContent>() {
        @Override
        public CrystalGiftContent createFromParcel(Parcel in) {
            return new CrystalGiftContent(in);
        }

        @Override
        public CrystalGiftContent[] newArray(int size) {
            return new CrystalGiftContent[size];
        }
    };
}
