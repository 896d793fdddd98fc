/*
 * Binds the views of the act_msg_notices_set_layout layout. inflate builds the view tree and
 * always hands it to bind, which looks up each required child by ID in a fixed order and stores it
 * in a final field. The first ID not found stops the lookup and raises an exception naming that
 * ID, so any binding returned has every field set. Callers show getRoot and reach the switches,
 * text views and rows through the public fields.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.base.ui.components.SwitchView;
import com.chat.uikit.R;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

public final class ActMsgNoticesSetLayoutBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final LinearLayout fullScreenCallLayout;

    @NonNull
    public final TextView fullScreenCallStatus;

    @NonNull
    public final LinearLayout keepAliveLayout;

    @NonNull
    public final SwitchView newMsgNoticeDetailSwitch;

    @NonNull
    public final SwitchView newMsgNoticeSwitch;

    @NonNull
    public final LinearLayout openNoticeLayout;

    @NonNull
    public final LinearLayout openRTCNoticeLayout;

    @NonNull
    public final SmartRefreshLayout refreshLayout;

    @NonNull
    public final SwitchView shockSwitch;

    @NonNull
    public final TextView voiceShockDescTv;

    @NonNull
    public final SwitchView voiceSwitch;

    private ActMsgNoticesSetLayoutBinding(@NonNull LinearLayout rootView,
            @NonNull LinearLayout fullScreenCallLayout,
            @NonNull TextView fullScreenCallStatus,
            @NonNull LinearLayout keepAliveLayout,
            @NonNull SwitchView newMsgNoticeDetailSwitch,
            @NonNull SwitchView newMsgNoticeSwitch,
            @NonNull LinearLayout openNoticeLayout,
            @NonNull LinearLayout openRTCNoticeLayout,
            @NonNull SmartRefreshLayout refreshLayout,
            @NonNull SwitchView shockSwitch,
            @NonNull TextView voiceShockDescTv,
            @NonNull SwitchView voiceSwitch) {
        this.rootView = rootView;
        this.fullScreenCallLayout = fullScreenCallLayout;
        this.fullScreenCallStatus = fullScreenCallStatus;
        this.keepAliveLayout = keepAliveLayout;
        this.newMsgNoticeDetailSwitch = newMsgNoticeDetailSwitch;
        this.newMsgNoticeSwitch = newMsgNoticeSwitch;
        this.openNoticeLayout = openNoticeLayout;
        this.openRTCNoticeLayout = openRTCNoticeLayout;
        this.refreshLayout = refreshLayout;
        this.shockSwitch = shockSwitch;
        this.voiceShockDescTv = voiceShockDescTv;
        this.voiceSwitch = voiceSwitch;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActMsgNoticesSetLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the layout's root layout parameters are not resolved against any
        // container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActMsgNoticesSetLayoutBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflation never attaches, so the returned root is the layout's own root; parent only
        // supplies layout parameters, and attachToParent true needs a non-null parent for the
        // addView below.
        View root = inflater.inflate(R.layout.act_msg_notices_set_layout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActMsgNoticesSetLayoutBinding bind(@NonNull View rootView) {
        // Holds the ID of the lookup in progress, so after a break it names the view that was
        // missing.
        int id;
        // Each break leaves this labeled block for the error path below; success returns from
        // inside the block.
        missingId: {
            id = R.id.fullScreenCallLayout;
            // findChildViewById searches the descendants of rootView for the ID and returns null
            // when there is none.
            LinearLayout fullScreenCallLayout = ViewBindings.findChildViewById(rootView, id);
            if (fullScreenCallLayout == null) {
                break missingId;
            }

            id = R.id.fullScreenCallStatus;
            TextView fullScreenCallStatus = ViewBindings.findChildViewById(rootView, id);
            if (fullScreenCallStatus == null) {
                break missingId;
            }

            id = R.id.keepAliveLayout;
            LinearLayout keepAliveLayout = ViewBindings.findChildViewById(rootView, id);
            if (keepAliveLayout == null) {
                break missingId;
            }

            id = R.id.newMsgNoticeDetailSwitch;
            SwitchView newMsgNoticeDetailSwitch = ViewBindings.findChildViewById(rootView, id);
            if (newMsgNoticeDetailSwitch == null) {
                break missingId;
            }

            id = R.id.newMsgNoticeSwitch;
            SwitchView newMsgNoticeSwitch = ViewBindings.findChildViewById(rootView, id);
            if (newMsgNoticeSwitch == null) {
                break missingId;
            }

            id = R.id.openNoticeLayout;
            LinearLayout openNoticeLayout = ViewBindings.findChildViewById(rootView, id);
            if (openNoticeLayout == null) {
                break missingId;
            }

            id = R.id.openRTCNoticeLayout;
            LinearLayout openRTCNoticeLayout = ViewBindings.findChildViewById(rootView, id);
            if (openRTCNoticeLayout == null) {
                break missingId;
            }

            id = R.id.refreshLayout;
            SmartRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, id);
            if (refreshLayout == null) {
                break missingId;
            }

            id = R.id.shockSwitch;
            SwitchView shockSwitch = ViewBindings.findChildViewById(rootView, id);
            if (shockSwitch == null) {
                break missingId;
            }

            id = R.id.voiceShockDescTv;
            TextView voiceShockDescTv = ViewBindings.findChildViewById(rootView, id);
            if (voiceShockDescTv == null) {
                break missingId;
            }

            id = R.id.voiceSwitch;
            SwitchView voiceSwitch = ViewBindings.findChildViewById(rootView, id);
            if (voiceSwitch == null) {
                break missingId;
            }

            // A layout whose root is not a LinearLayout fails here, after all children were found.
            return new ActMsgNoticesSetLayoutBinding((LinearLayout) rootView, fullScreenCallLayout,
                    fullScreenCallStatus, keepAliveLayout, newMsgNoticeDetailSwitch,
                    newMsgNoticeSwitch, openNoticeLayout, openRTCNoticeLayout, refreshLayout,
                    shockSwitch, voiceShockDescTv, voiceSwitch);
        }
        // Reached only through a break: e.g. if voiceShockDescTv is absent, id is
        // R.id.voiceShockDescTv and the message ends with its resource name in package:id/name
        // form.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
