package cn.telrenix.im.crystalgift.adapter;

/** One claim row of a detail screen: when, who, and the quantity text. */
public class CrystalGiftRecordItem {
    public String createdAt;
    public String uid;
    public String userName;
    public String quantity;

    public CrystalGiftRecordItem(String createdAt, String uid, String userName, String quantity) {
        this.createdAt = createdAt;
        this.uid = uid;
        this.userName = userName;
        this.quantity = quantity;
    }
}
