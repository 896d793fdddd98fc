/*
 * Binds the code-login layout's views to typed fields. inflate builds the layout and passes its
 * root to bind. bind looks up each required child by id in a fixed order, stops at the first one
 * not found, and throws a NullPointerException that names its resource. The root must be a
 * NestedScrollView, and it fills both rootView and mainView. The constructor is private, so
 * instances come only from bind.
 */
package com.chat.login.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.base.ui.components.CheckBox;
import com.chat.login.R;
import com.google.android.material.button.MaterialButton;

public final class ActCodeLoginLayoutBinding implements ViewBinding {
  /**
   * The view that bind received, cast to NestedScrollView; getRoot returns it, and it is the same
   * object as mainView.
   */
  @NonNull
  private final NestedScrollView rootView;

  /**
   * The project's own CheckBox component, not the framework widget of the same simple name.
   */
  @NonNull
  public final CheckBox checkbox;

  @NonNull
  public final LinearLayout chooseCodeTv;

  @NonNull
  public final AppCompatImageView codeLoginBackIv;

  @NonNull
  public final TextView codeTv;

  @NonNull
  public final MaterialButton getVCodeBtn;

  @NonNull
  public final AppCompatImageView ivLogo;

  @NonNull
  public final MaterialButton loginBtn;

  @NonNull
  public final TextView loginTitleTv;

  /**
   * Not found by id: bind fills it with the root view itself.
   */
  @NonNull
  public final NestedScrollView mainView;

  @NonNull
  public final TextView myTv;

  @NonNull
  public final TextView networkDiagnosticTv;

  @NonNull
  public final FrameLayout otherView;

  @NonNull
  public final AppCompatEditText phoneEt;

  @NonNull
  public final TextView privacyPolicyTv;

  @NonNull
  public final TextView userAgreementTv;

  @NonNull
  public final AppCompatEditText verfiEt;

  /**
   * bind calls this only after every lookup has returned a view, so no field is ever null.
   */
  private ActCodeLoginLayoutBinding(@NonNull NestedScrollView rootView, @NonNull CheckBox checkbox,
      @NonNull LinearLayout chooseCodeTv, @NonNull AppCompatImageView codeLoginBackIv,
      @NonNull TextView codeTv, @NonNull MaterialButton getVCodeBtn,
      @NonNull AppCompatImageView ivLogo, @NonNull MaterialButton loginBtn,
      @NonNull TextView loginTitleTv, @NonNull NestedScrollView mainView, @NonNull TextView myTv,
      @NonNull TextView networkDiagnosticTv, @NonNull FrameLayout otherView,
      @NonNull AppCompatEditText phoneEt, @NonNull TextView privacyPolicyTv,
      @NonNull TextView userAgreementTv, @NonNull AppCompatEditText verfiEt) {
    this.rootView = rootView;
    this.checkbox = checkbox;
    this.chooseCodeTv = chooseCodeTv;
    this.codeLoginBackIv = codeLoginBackIv;
    this.codeTv = codeTv;
    this.getVCodeBtn = getVCodeBtn;
    this.ivLogo = ivLogo;
    this.loginBtn = loginBtn;
    this.loginTitleTv = loginTitleTv;
    this.mainView = mainView;
    this.myTv = myTv;
    this.networkDiagnosticTv = networkDiagnosticTv;
    this.otherView = otherView;
    this.phoneEt = phoneEt;
    this.privacyPolicyTv = privacyPolicyTv;
    this.userAgreementTv = userAgreementTv;
    this.verfiEt = verfiEt;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's XML layout params are not resolved against any parent
   * and nothing is attached.
   */
  @NonNull
  public static ActCodeLoginLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActCodeLoginLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false in every case and adds the view by hand below. Passing
    // parent still lets the root's layout params be built for that parent's type.
    View root = inflater.inflate(R.layout.act_code_login_layout, parent, false);
    // parent must not be null when attachToParent is true, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the add, so if a view is missing, the root is already attached when bind
    // throws.
    return bind(root);
  }

  /**
   * A root that is not a NestedScrollView is caught only at the mainView cast, after the first
   * eight lookups succeed. A view of the wrong class under a known id fails with
   * ClassCastException where it is assigned.
   */
  @NonNull
  public static ActCodeLoginLayoutBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then holds that view's id.
    int id;
    missingId: {
      id = R.id.checkbox;
      CheckBox checkbox = ViewBindings.findChildViewById(rootView, id);
      if (checkbox == null) {
        break missingId;
      }

      id = R.id.chooseCodeTv;
      LinearLayout chooseCodeTv = ViewBindings.findChildViewById(rootView, id);
      if (chooseCodeTv == null) {
        break missingId;
      }

      id = R.id.codeLoginBackIv;
      AppCompatImageView codeLoginBackIv = ViewBindings.findChildViewById(rootView, id);
      if (codeLoginBackIv == null) {
        break missingId;
      }

      id = R.id.codeTv;
      TextView codeTv = ViewBindings.findChildViewById(rootView, id);
      if (codeTv == null) {
        break missingId;
      }

      id = R.id.getVCodeBtn;
      MaterialButton getVCodeBtn = ViewBindings.findChildViewById(rootView, id);
      if (getVCodeBtn == null) {
        break missingId;
      }

      id = R.id.ivLogo;
      AppCompatImageView ivLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivLogo == null) {
        break missingId;
      }

      id = R.id.loginBtn;
      MaterialButton loginBtn = ViewBindings.findChildViewById(rootView, id);
      if (loginBtn == null) {
        break missingId;
      }

      id = R.id.loginTitleTv;
      TextView loginTitleTv = ViewBindings.findChildViewById(rootView, id);
      if (loginTitleTv == null) {
        break missingId;
      }

      // This cast sits between the loginTitleTv and myTv lookups, so moving it changes which error
      // a bad layout reports first.
      NestedScrollView mainView = (NestedScrollView) rootView;

      id = R.id.myTv;
      TextView myTv = ViewBindings.findChildViewById(rootView, id);
      if (myTv == null) {
        break missingId;
      }

      id = R.id.networkDiagnosticTv;
      TextView networkDiagnosticTv = ViewBindings.findChildViewById(rootView, id);
      if (networkDiagnosticTv == null) {
        break missingId;
      }

      id = R.id.otherView;
      FrameLayout otherView = ViewBindings.findChildViewById(rootView, id);
      if (otherView == null) {
        break missingId;
      }

      id = R.id.phoneEt;
      AppCompatEditText phoneEt = ViewBindings.findChildViewById(rootView, id);
      if (phoneEt == null) {
        break missingId;
      }

      id = R.id.privacyPolicyTv;
      TextView privacyPolicyTv = ViewBindings.findChildViewById(rootView, id);
      if (privacyPolicyTv == null) {
        break missingId;
      }

      id = R.id.userAgreementTv;
      TextView userAgreementTv = ViewBindings.findChildViewById(rootView, id);
      if (userAgreementTv == null) {
        break missingId;
      }

      id = R.id.verfiEt;
      AppCompatEditText verfiEt = ViewBindings.findChildViewById(rootView, id);
      if (verfiEt == null) {
        break missingId;
      }

      // rootView is cast again here, giving the same object as mainView. The argument order must
      // match the constructor's parameter order.
      return new ActCodeLoginLayoutBinding((NestedScrollView) rootView, checkbox, chooseCodeTv,
          codeLoginBackIv, codeTv, getVCodeBtn, ivLogo, loginBtn, loginTitleTv, mainView, myTv,
          networkDiagnosticTv, otherView, phoneEt, privacyPolicyTv, userAgreementTv, verfiEt);
    }
    // Reached only through a break. getResourceName turns the saved int id into its resource name
    // for the message. It throws Resources.NotFoundException itself if the id is unknown.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
