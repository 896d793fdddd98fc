package cn.telrenix.im.crystalgift.entity;

import java.util.List;

/** A gift as the signed-in user sees it: its texts, the user's own status and quantity, the claims. */
public class CrystalGiftDetail {
    public String gift_id;
    public String title;
    public String describe;
    /** The sender. */
    public String uid;
    /** See {@link CrystalGiftStatus}. */
    public int my_gift_status;
    public String my_gift_status_name;
    public String record_title;
    public String end_desc;
    public String my_quantity;
    public String my_quantity_title;
    public List<CrystalGiftRecord> record_list;
}
