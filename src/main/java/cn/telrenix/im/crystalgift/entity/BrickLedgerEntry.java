package cn.telrenix.im.crystalgift.entity;

/** One ledger row of the gold-bean account: what moved, why, and the balances before and after. */
public class BrickLedgerEntry {
    public String remark;
    public String reason;
    public String scene;
    public String available_delta;
    public String frozen_delta;
    public String created_at;
    public String available_before;
    public String available_after;
    public String frozen_before;
    public String frozen_after;
}
