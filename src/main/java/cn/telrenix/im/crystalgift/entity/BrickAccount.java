package cn.telrenix.im.crystalgift.entity;

/** The signed-in user's gold-bean account: available and frozen quantities (decimal strings). */
public class BrickAccount {
    public String available_quantity;
    public String frozen_quantity;
}
