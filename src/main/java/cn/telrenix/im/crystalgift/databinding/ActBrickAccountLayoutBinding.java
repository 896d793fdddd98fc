/*
 * Typed handles for act_brick_account_layout: inflate builds the tree without letting the inflater
 * attach it and passes the root to bind. bind resolves five required children by id and wraps them
 * with the ScrollView root. A child that cannot be found stops binding with a NullPointerException
 * naming its resource, so this class and the XML must keep the same ids.
 */
package cn.telrenix.im.crystalgift.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.telrenix.im.crystalgift.R;

/** View binding for act_brick_account_layout (root ScrollView). */
public final class ActBrickAccountLayoutBinding implements ViewBinding {
    private final ScrollView rootView;
    public final TextView availableTv;
    public final TextView emptyTv;
    public final TextView frozenTv;
    public final LinearLayout ledgerContainer;
    public final TextView refreshTv;

    /**
     * Private; only bind calls it, once all five lookups have returned non-null views.
     */
    private ActBrickAccountLayoutBinding(ScrollView rootView, TextView availableTv, TextView emptyTv, TextView frozenTv,
                                         LinearLayout ledgerContainer, TextView refreshTv) {
        this.rootView = rootView;
        this.availableTv = availableTv;
        this.emptyTv = emptyTv;
        this.frozenTv = frozenTv;
        this.ledgerContainer = ledgerContainer;
        this.refreshTv = refreshTv;
    }

    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    public static ActBrickAccountLayoutBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * With attachToParent true, parent must be non-null; the inflater still receives false so that
     * the returned root is the layout itself, not parent.
     */
    public static ActBrickAccountLayoutBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.act_brick_account_layout, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static ActBrickAccountLayoutBinding bind(View rootView) {
        int id;
        // Each failed lookup breaks out of this block with id left at the missing view's id, which
        // the throw after the block reports; the ScrollView cast happens only after all five
        // succeed.
        missingId:
        {
            id = R.id.availableTv;
            TextView availableTv = ViewBindings.findChildViewById(rootView, id);
            if (availableTv == null) break missingId;
            id = R.id.emptyTv;
            TextView emptyTv = ViewBindings.findChildViewById(rootView, id);
            if (emptyTv == null) break missingId;
            id = R.id.frozenTv;
            TextView frozenTv = ViewBindings.findChildViewById(rootView, id);
            if (frozenTv == null) break missingId;
            id = R.id.ledgerContainer;
            LinearLayout ledgerContainer = ViewBindings.findChildViewById(rootView, id);
            if (ledgerContainer == null) break missingId;
            id = R.id.refreshTv;
            TextView refreshTv = ViewBindings.findChildViewById(rootView, id);
            if (refreshTv == null) break missingId;
            return new ActBrickAccountLayoutBinding((ScrollView) rootView, availableTv, emptyTv, frozenTv, ledgerContainer, refreshTv);
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
