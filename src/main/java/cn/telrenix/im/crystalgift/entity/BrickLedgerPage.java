package cn.telrenix.im.crystalgift.entity;

import java.util.List;

/** One page of the gold-bean ledger, newest first. */
public class BrickLedgerPage {
    public List<BrickLedgerEntry> list;
    public int count;
}
