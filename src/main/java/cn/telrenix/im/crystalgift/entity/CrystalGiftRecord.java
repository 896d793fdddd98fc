package cn.telrenix.im.crystalgift.entity;

/** One claim of a gift: who took how much, and when. */
public class CrystalGiftRecord {
    public String created_at;
    public String uid;
    public String user_name;
    public String quantity;
}
