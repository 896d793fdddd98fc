/*
 * Gives typed, non-null references to the thirteen views of
 * act_group_send_crystal_gift_detail_layout under its LinearLayout root. Callers use one of the
 * inflate methods or call bind on an already inflated view; either way bind resolves every child
 * by id in a fixed order and builds the instance only when all are found. The first id that
 * resolves to no view aborts with a NullPointerException carrying its resource name, so renaming
 * or removing any of these ids breaks this screen at inflate time. Beyond the views it shares with
 * ActSendCrystalGiftDetailLayoutBinding, it also requires userImageAvIV.
 */
package cn.telrenix.im.crystalgift.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.telrenix.im.crystalgift.R;

/** View binding for act_group_send_crystal_gift_detail_layout (root LinearLayout). */
public final class ActGroupSendCrystalGiftDetailLayoutBinding implements ViewBinding {
    /**
     * The inflated root, exposed only through getRoot; the constructor receives it after bind has
     * cast the top view to LinearLayout.
     */
    private final LinearLayout rootView;
    public final ImageView crystalGiftDetailIV;
    public final TextView crystalGiftDetailDescideTV;
    public final TextView crystalGiftDetailTitleTV;
    public final LinearLayout crystalGiftReceiveQuantityLayout;
    public final TextView crystalGiftReceiveQuantityTV;
    public final LinearLayout crystalGiftReceiveQuantityTitleLayout;
    public final TextView crystalGiftReceiveQuantityTitleTV;
    public final TextView crystalGiftReceiveTV;
    public final LinearLayout crystalGiftTipLayout;
    public final TextView recordEmptyTV;
    /**
     * Gets no adapter or layout manager here; whoever uses the binding must set both before any
     * claim rows appear.
     */
    public final RecyclerView recyclerRecordView;
    public final TextView remarkTipTV;
    /**
     * Declared as AppCompatImageView, so the view with id user_image_av_i_v must be that class or
     * a subclass; a plain ImageView there would throw ClassCastException during bind.
     */
    public final AppCompatImageView userImageAvIV;

    /**
     * Private: instances come only from bind, after every reference has been checked for null.
     */
    private ActGroupSendCrystalGiftDetailLayoutBinding(LinearLayout rootView, ImageView crystalGiftDetailIV,
            TextView crystalGiftDetailDescideTV, TextView crystalGiftDetailTitleTV, LinearLayout
            crystalGiftReceiveQuantityLayout, TextView crystalGiftReceiveQuantityTV, LinearLayout
            crystalGiftReceiveQuantityTitleLayout, TextView crystalGiftReceiveQuantityTitleTV, TextView
            crystalGiftReceiveTV, LinearLayout crystalGiftTipLayout, TextView recordEmptyTV, RecyclerView
            recyclerRecordView, TextView remarkTipTV, AppCompatImageView userImageAvIV) {
        this.rootView = rootView;
        this.crystalGiftDetailIV = crystalGiftDetailIV;
        this.crystalGiftDetailDescideTV = crystalGiftDetailDescideTV;
        this.crystalGiftDetailTitleTV = crystalGiftDetailTitleTV;
        this.crystalGiftReceiveQuantityLayout = crystalGiftReceiveQuantityLayout;
        this.crystalGiftReceiveQuantityTV = crystalGiftReceiveQuantityTV;
        this.crystalGiftReceiveQuantityTitleLayout = crystalGiftReceiveQuantityTitleLayout;
        this.crystalGiftReceiveQuantityTitleTV = crystalGiftReceiveQuantityTitleTV;
        this.crystalGiftReceiveTV = crystalGiftReceiveTV;
        this.crystalGiftTipLayout = crystalGiftTipLayout;
        this.recordEmptyTV = recordEmptyTV;
        this.recyclerRecordView = recyclerRecordView;
        this.remarkTipTV = remarkTipTV;
        this.userImageAvIV = userImageAvIV;
    }

    /**
     * Returns the LinearLayout type rather than View, so callers get the root's own API without a
     * cast.
     */
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the XML root's layout_ attributes have nothing to resolve
     * against and the result is not attached.
     */
    public static ActGroupSendCrystalGiftDetailLayoutBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The inflater is always told not to attach so that bind sees the layout's root rather than
     * the parent; attaching happens afterwards only when asked, and then parent must not be null.
     */
    public static ActGroupSendCrystalGiftDetailLayoutBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.act_group_send_crystal_gift_detail_layout, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    /**
     * findChildViewById searches below rootView, not rootView itself, and the running id variable
     * records which lookup is in progress so a failure can name it.
     */
    public static ActGroupSendCrystalGiftDetailLayoutBinding bind(View rootView) {
        int id;
        missingId:
        {
            id = R.id.crystal_gift_detail_i_v;
            ImageView crystalGiftDetailIV = ViewBindings.findChildViewById(rootView, id);
            if (crystalGiftDetailIV == null) break missingId;
            id = R.id.crystal_gift_detail_descide_t_v;
            TextView crystalGiftDetailDescideTV = ViewBindings.findChildViewById(rootView, id);
            if (crystalGiftDetailDescideTV == null) break missingId;
            id = R.id.crystal_gift_detail_title_t_v;
            TextView crystalGiftDetailTitleTV = ViewBindings.findChildViewById(rootView, id);
            if (crystalGiftDetailTitleTV == null) break missingId;
            id = R.id.crystal_gift_receive_quantity_layout;
            LinearLayout crystalGiftReceiveQuantityLayout = ViewBindings.findChildViewById(rootView, id);
            if (crystalGiftReceiveQuantityLayout == null) break missingId;
            id = R.id.crystal_gift_receive_quantity_t_v;
            TextView crystalGiftReceiveQuantityTV = ViewBindings.findChildViewById(rootView, id);
            if (crystalGiftReceiveQuantityTV == null) break missingId;
            id = R.id.crystal_gift_receive_quantity_title_layout;
            LinearLayout crystalGiftReceiveQuantityTitleLayout = ViewBindings.findChildViewById(rootView, id);
            if (crystalGiftReceiveQuantityTitleLayout == null) break missingId;
            id = R.id.crystal_gift_receive_quantity_title_t_v;
            TextView crystalGiftReceiveQuantityTitleTV = ViewBindings.findChildViewById(rootView, id);
            if (crystalGiftReceiveQuantityTitleTV == null) break missingId;
            id = R.id.crystal_gift_receive_t_v;
            TextView crystalGiftReceiveTV = ViewBindings.findChildViewById(rootView, id);
            if (crystalGiftReceiveTV == null) break missingId;
            id = R.id.crystal_gift_tip_layout;
            LinearLayout crystalGiftTipLayout = ViewBindings.findChildViewById(rootView, id);
            if (crystalGiftTipLayout == null) break missingId;
            id = R.id.record_empty_t_v;
            TextView recordEmptyTV = ViewBindings.findChildViewById(rootView, id);
            if (recordEmptyTV == null) break missingId;
            id = R.id.recycler_record_view;
            RecyclerView recyclerRecordView = ViewBindings.findChildViewById(rootView, id);
            if (recyclerRecordView == null) break missingId;
            id = R.id.remark_tip_t_v;
            TextView remarkTipTV = ViewBindings.findChildViewById(rootView, id);
            if (remarkTipTV == null) break missingId;
            id = R.id.user_image_av_i_v;
            AppCompatImageView userImageAvIV = ViewBindings.findChildViewById(rootView, id);
            if (userImageAvIV == null) break missingId;
            // rootView is cast only after all lookups; a root that is not a LinearLayout throws
            // ClassCastException instead of the missing-id error.
            return new ActGroupSendCrystalGiftDetailLayoutBinding((LinearLayout) rootView,
                    crystalGiftDetailIV, crystalGiftDetailDescideTV, crystalGiftDetailTitleTV,
                    crystalGiftReceiveQuantityLayout, crystalGiftReceiveQuantityTV,
                    crystalGiftReceiveQuantityTitleLayout, crystalGiftReceiveQuantityTitleTV,
                    crystalGiftReceiveTV, crystalGiftTipLayout, recordEmptyTV, recyclerRecordView,
                    remarkTipTV, userImageAvIV);
        }
        // Reached only by a break out of the block, when id holds the first unresolved view's id;
        // getResourceName turns it into the full resource name for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
