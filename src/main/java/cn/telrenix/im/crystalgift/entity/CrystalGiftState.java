package cn.telrenix.im.crystalgift.entity;

/** The last known status of a gift for the signed-in user, with the message that carried it. */
public class CrystalGiftState {
    public String giftId;
    public int status;
    public String statusName;
    public String messageId;
}
