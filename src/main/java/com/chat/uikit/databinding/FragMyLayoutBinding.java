/*
 * Binds the frag_my_layout resource to ten typed view fields under a LinearLayout root. Both
 * inflate variants delegate to bind. bind looks up each id in turn and builds the binding only if
 * all are present; otherwise it throws, naming the first absent id. Fields never change after
 * construction, so they refer to the same views as long as the binding is kept.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.base.ui.components.AvatarView;
import com.chat.uikit.R;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

public final class FragMyLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView accountTv;

  @NonNull
  public final AvatarView avatarView;

  @NonNull
  public final TextView changeCoverTv;

  @NonNull
  public final TextView nameTv;

  @NonNull
  public final RelativeLayout profileCoverArea;

  @NonNull
  public final AppCompatImageView profileCoverIv;

  @NonNull
  public final AppCompatImageView qrIv;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final SmartRefreshLayout refreshLayout;

  @NonNull
  public final AppCompatImageView settingsIv;

  private FragMyLayoutBinding(@NonNull LinearLayout rootView, @NonNull TextView accountTv,
      @NonNull AvatarView avatarView, @NonNull TextView changeCoverTv, @NonNull TextView nameTv,
      @NonNull RelativeLayout profileCoverArea, @NonNull AppCompatImageView profileCoverIv,
      @NonNull AppCompatImageView qrIv, @NonNull RecyclerView recyclerView,
      @NonNull SmartRefreshLayout refreshLayout, @NonNull AppCompatImageView settingsIv) {
    this.rootView = rootView;
    this.accountTv = accountTv;
    this.avatarView = avatarView;
    this.changeCoverTv = changeCoverTv;
    this.nameTv = nameTv;
    this.profileCoverArea = profileCoverArea;
    this.profileCoverIv = profileCoverIv;
    this.qrIv = qrIv;
    this.recyclerView = recyclerView;
    this.refreshLayout = refreshLayout;
    this.settingsIv = settingsIv;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragMyLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // This overload uses a null parent, so the returned root has no parent layout params until the
    // caller attaches it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragMyLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that inflate returns the inflated root itself rather than the
    // parent; attaching is then done by hand below when attachToParent is true, which requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.frag_my_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragMyLayoutBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id so the error can name it.
    int id;
    missingId: {
      id = R.id.accountTv;
      // Each found view is cast to the declared field type through the generic return of
      // findChildViewById, so a type mismatch in the layout throws ClassCastException rather than
      // the missing-view error.
      TextView accountTv = ViewBindings.findChildViewById(rootView, id);
      if (accountTv == null) {
        break missingId;
      }

      id = R.id.avatarView;
      AvatarView avatarView = ViewBindings.findChildViewById(rootView, id);
      if (avatarView == null) {
        break missingId;
      }

      id = R.id.changeCoverTv;
      TextView changeCoverTv = ViewBindings.findChildViewById(rootView, id);
      if (changeCoverTv == null) {
        break missingId;
      }

      id = R.id.nameTv;
      TextView nameTv = ViewBindings.findChildViewById(rootView, id);
      if (nameTv == null) {
        break missingId;
      }

      id = R.id.profileCoverArea;
      RelativeLayout profileCoverArea = ViewBindings.findChildViewById(rootView, id);
      if (profileCoverArea == null) {
        break missingId;
      }

      id = R.id.profileCoverIv;
      AppCompatImageView profileCoverIv = ViewBindings.findChildViewById(rootView, id);
      if (profileCoverIv == null) {
        break missingId;
      }

      id = R.id.qrIv;
      AppCompatImageView qrIv = ViewBindings.findChildViewById(rootView, id);
      if (qrIv == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.refreshLayout;
      SmartRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (refreshLayout == null) {
        break missingId;
      }

      id = R.id.settingsIv;
      AppCompatImageView settingsIv = ViewBindings.findChildViewById(rootView, id);
      if (settingsIv == null) {
        break missingId;
      }

      // This line runs only when all ten views were found; it throws ClassCastException if the
      // view passed to bind is not a LinearLayout.
      return new FragMyLayoutBinding((LinearLayout) rootView, accountTv, avatarView, changeCoverTv,
          nameTv, profileCoverArea, profileCoverIv, qrIv, recyclerView, refreshLayout,
          settingsIv);
    }
    // Reached only by a break, id names the first lookup that failed, so with qrIv and settingsIv
    // both missing, only qrIv is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
