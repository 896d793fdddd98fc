/*
 * Builds and shows the app's Android dialogs and returns each shown dialog so callers can dismiss
 * it later. The two AlertDialog builders report button presses to an optional IClickListener as 0
 * or 1. The bottom sheet is a plain vertical list of text rows built in code by the shared row
 * helper. Every method calls show() itself, so callers must pass a Context that can host a window,
 * such as an Activity.
 */
package com.chat.base.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chat.base.R;
import com.chat.base.entity.BottomSheetItem;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.List;

/** The app's dialogs: two-button, one-button and bottom-sheet choices. */
public class WKDialogUtils {

    /**
     * Private so that the only instance is the one the holder class creates.
     */
    private WKDialogUtils() {
    }

    /**
     * The JVM runs this holder's static initialiser on the first getInstance call, so the
     * singleton is created lazily and exactly once, even under concurrent calls.
     */
    private static class DialogUtilsBinder {
        private static final WKDialogUtils UTILS = new WKDialogUtils();
    }

    public static WKDialogUtils getInstance() {
        return DialogUtilsBinder.UTILS;
    }

    public interface IClickListener {
        void onClick(int index);
    }

    /**
     * A two-button dialog: the listener gets 0 for the cancel button and 1 for the sure button.
     * A colour of 0 keeps the theme's colour.
     */
    public AlertDialog showDialog(Context context, String title, CharSequence content, boolean cancelable,
                                  String cancelText, String sureText, int cancelColor, int sureColor,
                                  IClickListener listener) {
        // An empty or null title becomes null so no title area is shown; cancelable decides
        // whether back or an outside tap closes the dialog without calling the listener.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(TextUtils.isEmpty(title) ? null : title)
                .setMessage(content)
                .setCancelable(cancelable)
                .setNegativeButton(cancelText, (d, w) -> {
                    if (listener != null) listener.onClick(0);
                })
                .setPositiveButton(sureText, (d, w) -> {
                    if (listener != null) listener.onClick(1);
                })
                .create();
        dialog.show();
        // getButton gives null until the dialog has been shown, which is why the colours are
        // applied only after show() and each button is null-checked.
        Button cancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        Button sure = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Because 0 means keep the theme colour, a fully transparent colour (value 0) can never be
        // requested here.
        if (cancelColor != 0 && cancel != null) cancel.setTextColor(cancelColor);
        if (sureColor != 0 && sure != null) sure.setTextColor(sureColor);
        return dialog;
    }

    /** A one-button dialog; an empty button text shows "确定". */
    public AlertDialog showSingleBtnDialog(Context context, String title, String content, String btnText,
                                           IClickListener listener) {
        // The single button reports index 1, the same as the sure button of showDialog, so one
        // listener can serve both dialog kinds.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(TextUtils.isEmpty(title) ? null : title)
                .setMessage(content)
                .setPositiveButton(TextUtils.isEmpty(btnText) ? context.getString(R.string.sure) : btnText, (d, w) -> {
                    if (listener != null) listener.onClick(1);
                })
                .create();
        dialog.show();
        return dialog;
    }

    /** A bottom sheet with one row per item, an optional title and an optional cancel row. */
    public BottomSheetDialog showBottomSheet(Context context, String title, boolean showTitle, boolean showCancel,
                                             List<BottomSheetItem> items) {
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        // The title row appears only when showTitle is true and the title is non-empty; either
        // condition alone hides it.
        if (showTitle && !TextUtils.isEmpty(title)) list.addView(row(context, title));
        // items is iterated directly, so it must be non-null; an empty list leaves only the
        // optional title and cancel rows.
        for (BottomSheetItem item : items) {
            TextView row = row(context, item.text);
            // item.icon is put at the start side of the row; 0 means no icon.
            row.setCompoundDrawablesRelativeWithIntrinsicBounds(item.icon, 0, 0, 0);
            row.setCompoundDrawablePadding((int) AndroidUtilities.dp(12));
            row.setOnClickListener(v -> {
                // The sheet is dismissed before the item's callback runs, so the callback can open
                // another dialog; a null callback just closes the sheet.
                dialog.dismiss();
                if (item.iBottomSheetClick != null) item.iBottomSheetClick.onClick();
            });
            list.addView(row);
        }
        if (showCancel) {
            TextView cancel = row(context, context.getString(R.string.cancel));
            cancel.setGravity(Gravity.CENTER);
            // The cancel row only dismisses and calls nothing.
            cancel.setOnClickListener(v -> dialog.dismiss());
            list.addView(cancel);
        }
        dialog.setContentView(list);
        dialog.show();
        return dialog;
    }

    /**
     * Makes one unclickable-by-default row: 16sp text, vertically centred, with
     * AndroidUtilities.dp(16) cast to int as padding on every side; callers add icons, gravity and
     * click handling.
     */
    private static TextView row(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(16);
        view.setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) AndroidUtilities.dp(16);
        view.setPadding(padding, padding, padding, padding);
        return view;
    }
}
