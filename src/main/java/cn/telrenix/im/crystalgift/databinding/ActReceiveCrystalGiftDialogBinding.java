/*
 * View binding for the receive-crystal-gift dialog layout, holding its root LinearLayout and six
 * required child views. Both inflate overloads inflate the layout and pass it to bind. bind looks
 * up each child by id in a fixed order and builds the binding only when all six are found;
 * otherwise it throws and names the first missing id.
 */
package cn.telrenix.im.crystalgift.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.telrenix.im.crystalgift.R;

public final class ActReceiveCrystalGiftDialogBinding implements ViewBinding {
    /**
     * Always the view passed to bind, cast to LinearLayout, so the layout's root must be that
     * type.
     */
    private final LinearLayout rootView;

    public final AppCompatImageView closeCrystalGiftIV;
    public final TextView goldBeanActionTV;
    public final AppCompatImageView openCrystalGiftIV;
    public final TextView receiveDescribeTV;
    public final TextView receiveTitleTV;
    public final AppCompatImageView userImageAvIV;

    private ActReceiveCrystalGiftDialogBinding(LinearLayout rootView,
                                               AppCompatImageView closeCrystalGiftIV,
                                               TextView goldBeanActionTV,
                                               AppCompatImageView openCrystalGiftIV,
                                               TextView receiveDescribeTV,
                                               TextView receiveTitleTV,
                                               AppCompatImageView userImageAvIV) {
        this.rootView = rootView;
        this.closeCrystalGiftIV = closeCrystalGiftIV;
        this.goldBeanActionTV = goldBeanActionTV;
        this.openCrystalGiftIV = openCrystalGiftIV;
        this.receiveDescribeTV = receiveDescribeTV;
        this.receiveTitleTV = receiveTitleTV;
        this.userImageAvIV = userImageAvIV;
    }

    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }

    /**
     * Passing no parent means the root's layout params are not resolved against any container, and
     * nothing is attached.
     */
    public static ActReceiveCrystalGiftDialogBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActReceiveCrystalGiftDialogBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The layout is always inflated with attach false, and attaching is done by hand
        // afterwards. That way `view` is the inflated root rather than the parent, which bind
        // needs. If attachToParent is true, parent must be non-null, or addView fails.
        View view = inflater.inflate(R.layout.act_receive_crystal_gift_dialog, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    public static ActReceiveCrystalGiftDialogBinding bind(View rootView) {
        // viewId is updated before every lookup, so when a lookup returns null and control falls
        // out of the nested ifs, it still holds the id that failed. For example, if
        // open_crystal_gift_i_v is absent, the first two checks pass, viewId is left as that id,
        // and the error names it.
        int viewId = R.id.close_crystal_gift_i_v;
        AppCompatImageView closeCrystalGiftIV = (AppCompatImageView) ViewBindings.findChildViewById(rootView, viewId);
        if (closeCrystalGiftIV != null) {
            viewId = R.id.gold_bean_action_t_v;
            TextView goldBeanActionTV = (TextView) ViewBindings.findChildViewById(rootView, viewId);
            if (goldBeanActionTV != null) {
                viewId = R.id.open_crystal_gift_i_v;
                AppCompatImageView openCrystalGiftIV = (AppCompatImageView) ViewBindings.findChildViewById(rootView, viewId);
                if (openCrystalGiftIV != null) {
                    viewId = R.id.receive_describe_t_v;
                    TextView receiveDescribeTV = (TextView) ViewBindings.findChildViewById(rootView, viewId);
                    if (receiveDescribeTV != null) {
                        viewId = R.id.receive_title_t_v;
                        TextView receiveTitleTV = (TextView) ViewBindings.findChildViewById(rootView, viewId);
                        if (receiveTitleTV != null) {
                            viewId = R.id.user_image_av_i_v;
                            AppCompatImageView userImageAvIV = (AppCompatImageView) ViewBindings.findChildViewById(rootView, viewId);
                            if (userImageAvIV != null) {
                                // Reached only when all six lookups found views. A root of any
                                // type other than LinearLayout throws ClassCastException here.
                                return new ActReceiveCrystalGiftDialogBinding(
                                        (LinearLayout) rootView,
                                        closeCrystalGiftIV,
                                        goldBeanActionTV,
                                        openCrystalGiftIV,
                                        receiveDescribeTV,
                                        receiveTitleTV,
                                        userImageAvIV);
                            }
                        }
                    }
                }
            }
        }
        // getResourceName turns the failing numeric id into its full resource name so the
        // exception message is readable.
        String missingId = rootView.getResources().getResourceName(viewId);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
