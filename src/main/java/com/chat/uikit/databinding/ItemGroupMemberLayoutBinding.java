/*
 * Gives typed access to five views of the item_group_member_layout resource under a RelativeLayout
 * root. inflate inflates the resource and hands the root to bind, or bind is called directly on an
 * existing tree. bind checks each id in order and only then constructs the binding, throwing on
 * the first missing one.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.base.ui.components.AvatarView;
import com.chat.uikit.R;

public final class ItemGroupMemberLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AvatarView avatarView;

  @NonNull
  public final AppCompatImageView handlerIv;

  @NonNull
  public final TextView nameTv;

  @NonNull
  public final TextView roleTv;

  @NonNull
  public final LinearLayout userLayout;

  /**
   * The constructor is private so that every binding comes from bind with all five views already
   * confirmed non-null.
   */
  private ItemGroupMemberLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull AvatarView avatarView, @NonNull AppCompatImageView handlerIv,
      @NonNull TextView nameTv, @NonNull TextView roleTv, @NonNull LinearLayout userLayout) {
    this.rootView = rootView;
    this.avatarView = avatarView;
    this.handlerIv = handlerIv;
    this.nameTv = nameTv;
    this.roleTv = roleTv;
    this.userLayout = userLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemGroupMemberLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemGroupMemberLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies layout params because attachToRoot is false; this
    // suits a container that adds child views itself, which is why attachToParent exists as a
    // separate switch.
    View root = inflater.inflate(R.layout.item_group_member_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemGroupMemberLayoutBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id so the error can name it.
    int id;
    missingId: {
      // Lookups search only below the root, in field order, so the first absent id among the five
      // is the one reported.
      id = R.id.avatarView;
      AvatarView avatarView = ViewBindings.findChildViewById(rootView, id);
      if (avatarView == null) {
        break missingId;
      }

      id = R.id.handlerIv;
      AppCompatImageView handlerIv = ViewBindings.findChildViewById(rootView, id);
      if (handlerIv == null) {
        break missingId;
      }

      id = R.id.nameTv;
      TextView nameTv = ViewBindings.findChildViewById(rootView, id);
      if (nameTv == null) {
        break missingId;
      }

      id = R.id.roleTv;
      TextView roleTv = ViewBindings.findChildViewById(rootView, id);
      if (roleTv == null) {
        break missingId;
      }

      id = R.id.userLayout;
      LinearLayout userLayout = ViewBindings.findChildViewById(rootView, id);
      if (userLayout == null) {
        break missingId;
      }

      // This line runs only when all five ids resolved; the cast throws ClassCastException unless
      // the view given to bind is a RelativeLayout.
      return new ItemGroupMemberLayoutBinding((RelativeLayout) rootView, avatarView, handlerIv,
          nameTv, roleTv, userLayout);
    }
    // id still holds the failed lookup's id here, for example R.id.roleTv when only that view is
    // absent, and its full resource name goes into the exception.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
