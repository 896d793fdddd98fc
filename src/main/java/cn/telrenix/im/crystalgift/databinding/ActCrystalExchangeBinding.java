/*
 * Wraps act_crystal_exchange: a ScrollView root and one required LinearLayout child, content,
 * reached through inflate or bind.
 */
package cn.telrenix.im.crystalgift.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.telrenix.im.crystalgift.R;

/** View binding for act_crystal_exchange (root ScrollView around the content column). */
public final class ActCrystalExchangeBinding implements ViewBinding {
    private final ScrollView rootView;
    public final LinearLayout content;

    private ActCrystalExchangeBinding(ScrollView rootView, LinearLayout content) {
        this.rootView = rootView;
        this.content = content;
    }

    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    public static ActCrystalExchangeBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The inflater never attaches; the root is added to parent afterwards only when attachToParent
     * is true, which needs a non-null parent.
     */
    public static ActCrystalExchangeBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.act_crystal_exchange, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    /**
     * With a single lookup no labelled block is needed: a missing content view throws
     * NullPointerException with its resource name, and a root that is not a ScrollView fails the
     * cast below.
     */
    public static ActCrystalExchangeBinding bind(View rootView) {
        int id = R.id.content;
        LinearLayout content = ViewBindings.findChildViewById(rootView, id);
        if (content == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
        }
        return new ActCrystalExchangeBinding((ScrollView) rootView, content);
    }
}
