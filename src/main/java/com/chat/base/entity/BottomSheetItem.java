package com.chat.base.entity;

/** One choice of a bottom sheet: text, icon and what a tap does. */
public class BottomSheetItem {
    public interface IBottomSheetClick {
        void onClick();
    }

    public String text;
    public int icon;
    public IBottomSheetClick iBottomSheetClick;

    public BottomSheetItem(String text, int icon, IBottomSheetClick iBottomSheetClick) {
        this.text = text;
        this.icon = icon;
        this.iBottomSheetClick = iBottomSheetClick;
    }
}
