/*
 * Binds the main login layout's views to typed fields, covering the titles, logo, tabs, input
 * field groups, buttons and text links. inflate builds the layout and hands the root to bind. bind
 * looks up each required child by id in the order the fields are declared and throws a
 * NullPointerException naming the first resource it cannot find. The root must be a
 * NestedScrollView, and it fills both rootView and mainView. The constructor is private, so bind
 * is the only way to get an instance.
 */
package com.chat.login.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.login.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;

import org.telegram.ui.Components.RLottieImageView;

public final class ActLoginLayoutBinding implements ViewBinding {
  /**
   * The view that bind was given, cast to NestedScrollView; it is the same object as mainView.
   */
  @NonNull
  private final NestedScrollView rootView;

  /**
   * The framework CheckBox. Its name differs from checkbox below only by the capital B, but the
   * two are different view classes with different ids.
   */
  @NonNull
  public final CheckBox checkBox;

  /**
   * Fully qualified because the simple name CheckBox already refers to the framework import.
   */
  @NonNull
  public final com.chat.base.ui.components.CheckBox checkbox;

  @NonNull
  public final LinearLayout chooseCodeTv;

  @NonNull
  public final TextView codeLoginTv;

  @NonNull
  public final TextView codeTv;

  @NonNull
  public final TextView faceLoginBtn;

  @NonNull
  public final TextView forgetPwdTv;

  @NonNull
  public final MaterialButton getVCodeBtn;

  /**
   * Typed as the imported RLottieImageView, so the layout must declare that class or a subclass
   * for this id; otherwise bind fails with ClassCastException.
   */
  @NonNull
  public final RLottieImageView ivLogo;

  @NonNull
  public final LinearLayout llyContent;

  @NonNull
  public final LinearLayout llyLoginPhonePwd;

  @NonNull
  public final LinearLayout llyLoginUserNamePwd;

  @NonNull
  public final MaterialButton loginBtn;

  @NonNull
  public final TextView loginSubtitleTv;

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

  /**
   * phoneCodeFields, phonePasswordFields, llyLoginPhonePwd and llyLoginUserNamePwd are all
   * required, so the layout must hold every group at once.
   */
  @NonNull
  public final LinearLayout phoneCodeFields;

  @NonNull
  public final AppCompatEditText phoneEt;

  @NonNull
  public final LinearLayout phonePasswordFields;

  @NonNull
  public final TextView privacyPolicyTv;

  @NonNull
  public final AppCompatEditText pwdEt;

  @NonNull
  public final TextView registerTv;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final TextView userAgreementTv;

  /**
   * Another framework CheckBox, separate from checkBox; each is found by its own id.
   */
  @NonNull
  public final CheckBox userNamePwdCheckBox;

  /**
   * userPwdEt and pwdEt are separate edit texts with separate ids, and bind requires both.
   */
  @NonNull
  public final AppCompatEditText userPwdEt;

  @NonNull
  public final AppCompatEditText usernameEt;

  @NonNull
  public final AppCompatEditText verfiEt;

  /**
   * bind calls this only after every lookup has returned a view, so none of the 32 fields is ever
   * null.
   */
  private ActLoginLayoutBinding(@NonNull NestedScrollView rootView, @NonNull CheckBox checkBox,
      @NonNull com.chat.base.ui.components.CheckBox checkbox, @NonNull LinearLayout chooseCodeTv,
      @NonNull TextView codeLoginTv, @NonNull TextView codeTv, @NonNull TextView faceLoginBtn,
      @NonNull TextView forgetPwdTv, @NonNull MaterialButton getVCodeBtn,
      @NonNull RLottieImageView ivLogo, @NonNull LinearLayout llyContent,
      @NonNull LinearLayout llyLoginPhonePwd, @NonNull LinearLayout llyLoginUserNamePwd,
      @NonNull MaterialButton loginBtn, @NonNull TextView loginSubtitleTv,
      @NonNull TextView loginTitleTv, @NonNull NestedScrollView mainView, @NonNull TextView myTv,
      @NonNull TextView networkDiagnosticTv, @NonNull FrameLayout otherView,
      @NonNull LinearLayout phoneCodeFields, @NonNull AppCompatEditText phoneEt,
      @NonNull LinearLayout phonePasswordFields, @NonNull TextView privacyPolicyTv,
      @NonNull AppCompatEditText pwdEt, @NonNull TextView registerTv, @NonNull TabLayout tabLayout,
      @NonNull TextView userAgreementTv, @NonNull CheckBox userNamePwdCheckBox,
      @NonNull AppCompatEditText userPwdEt, @NonNull AppCompatEditText usernameEt,
      @NonNull AppCompatEditText verfiEt) {
    this.rootView = rootView;
    this.checkBox = checkBox;
    this.checkbox = checkbox;
    this.chooseCodeTv = chooseCodeTv;
    this.codeLoginTv = codeLoginTv;
    this.codeTv = codeTv;
    this.faceLoginBtn = faceLoginBtn;
    this.forgetPwdTv = forgetPwdTv;
    this.getVCodeBtn = getVCodeBtn;
    this.ivLogo = ivLogo;
    this.llyContent = llyContent;
    this.llyLoginPhonePwd = llyLoginPhonePwd;
    this.llyLoginUserNamePwd = llyLoginUserNamePwd;
    this.loginBtn = loginBtn;
    this.loginSubtitleTv = loginSubtitleTv;
    this.loginTitleTv = loginTitleTv;
    this.mainView = mainView;
    this.myTv = myTv;
    this.networkDiagnosticTv = networkDiagnosticTv;
    this.otherView = otherView;
    this.phoneCodeFields = phoneCodeFields;
    this.phoneEt = phoneEt;
    this.phonePasswordFields = phonePasswordFields;
    this.privacyPolicyTv = privacyPolicyTv;
    this.pwdEt = pwdEt;
    this.registerTv = registerTv;
    this.tabLayout = tabLayout;
    this.userAgreementTv = userAgreementTv;
    this.userNamePwdCheckBox = userNamePwdCheckBox;
    this.userPwdEt = userPwdEt;
    this.usernameEt = usernameEt;
    this.verfiEt = verfiEt;
  }

  /**
   * Returns the exact view that bind was given, typed as the scroll view.
   */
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
  public static ActLoginLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActLoginLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false in every case and adds the view by hand below. Passing
    // parent still lets the root's layout params be built for that parent's type.
    View root = inflater.inflate(R.layout.act_login_layout, parent, false);
    // parent must not be null when attachToParent is true, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the add, so if a view is missing, the root is already attached when bind
    // throws.
    return bind(root);
  }

  /**
   * Every lookup lands in a local before the constructor runs, so a missing view never yields a
   * partly filled binding. A root that is not a NestedScrollView fails at the mainView cast, after
   * the first fifteen lookups succeed.
   */
  @NonNull
  public static ActLoginLayoutBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then holds that view's id.
    int id;
    missingId: {
      id = R.id.checkBox;
      CheckBox checkBox = ViewBindings.findChildViewById(rootView, id);
      if (checkBox == null) {
        break missingId;
      }

      id = R.id.checkbox;
      // The lookup result is assigned to the project component type, so this id must name that
      // class and not the framework CheckBox.
      com.chat.base.ui.components.CheckBox checkbox = ViewBindings.findChildViewById(rootView, id);
      if (checkbox == null) {
        break missingId;
      }

      id = R.id.chooseCodeTv;
      LinearLayout chooseCodeTv = ViewBindings.findChildViewById(rootView, id);
      if (chooseCodeTv == null) {
        break missingId;
      }

      id = R.id.codeLoginTv;
      TextView codeLoginTv = ViewBindings.findChildViewById(rootView, id);
      if (codeLoginTv == null) {
        break missingId;
      }

      id = R.id.codeTv;
      TextView codeTv = ViewBindings.findChildViewById(rootView, id);
      if (codeTv == null) {
        break missingId;
      }

      id = R.id.faceLoginBtn;
      TextView faceLoginBtn = ViewBindings.findChildViewById(rootView, id);
      if (faceLoginBtn == null) {
        break missingId;
      }

      id = R.id.forgetPwdTv;
      TextView forgetPwdTv = ViewBindings.findChildViewById(rootView, id);
      if (forgetPwdTv == null) {
        break missingId;
      }

      id = R.id.getVCodeBtn;
      MaterialButton getVCodeBtn = ViewBindings.findChildViewById(rootView, id);
      if (getVCodeBtn == null) {
        break missingId;
      }

      id = R.id.ivLogo;
      RLottieImageView ivLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivLogo == null) {
        break missingId;
      }

      id = R.id.llyContent;
      LinearLayout llyContent = ViewBindings.findChildViewById(rootView, id);
      if (llyContent == null) {
        break missingId;
      }

      id = R.id.llyLoginPhonePwd;
      LinearLayout llyLoginPhonePwd = ViewBindings.findChildViewById(rootView, id);
      if (llyLoginPhonePwd == null) {
        break missingId;
      }

      id = R.id.llyLoginUserNamePwd;
      LinearLayout llyLoginUserNamePwd = ViewBindings.findChildViewById(rootView, id);
      if (llyLoginUserNamePwd == null) {
        break missingId;
      }

      id = R.id.loginBtn;
      MaterialButton loginBtn = ViewBindings.findChildViewById(rootView, id);
      if (loginBtn == null) {
        break missingId;
      }

      id = R.id.loginSubtitleTv;
      TextView loginSubtitleTv = ViewBindings.findChildViewById(rootView, id);
      if (loginSubtitleTv == null) {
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

      id = R.id.phoneCodeFields;
      LinearLayout phoneCodeFields = ViewBindings.findChildViewById(rootView, id);
      if (phoneCodeFields == null) {
        break missingId;
      }

      id = R.id.phoneEt;
      AppCompatEditText phoneEt = ViewBindings.findChildViewById(rootView, id);
      if (phoneEt == null) {
        break missingId;
      }

      id = R.id.phonePasswordFields;
      LinearLayout phonePasswordFields = ViewBindings.findChildViewById(rootView, id);
      if (phonePasswordFields == null) {
        break missingId;
      }

      id = R.id.privacyPolicyTv;
      TextView privacyPolicyTv = ViewBindings.findChildViewById(rootView, id);
      if (privacyPolicyTv == null) {
        break missingId;
      }

      id = R.id.pwdEt;
      AppCompatEditText pwdEt = ViewBindings.findChildViewById(rootView, id);
      if (pwdEt == null) {
        break missingId;
      }

      id = R.id.registerTv;
      TextView registerTv = ViewBindings.findChildViewById(rootView, id);
      if (registerTv == null) {
        break missingId;
      }

      id = R.id.tabLayout;
      // The TabLayout is required like every other field; a layout without this id makes bind
      // throw before any binding exists.
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.userAgreementTv;
      TextView userAgreementTv = ViewBindings.findChildViewById(rootView, id);
      if (userAgreementTv == null) {
        break missingId;
      }

      id = R.id.userNamePwdCheckBox;
      CheckBox userNamePwdCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (userNamePwdCheckBox == null) {
        break missingId;
      }

      id = R.id.userPwdEt;
      AppCompatEditText userPwdEt = ViewBindings.findChildViewById(rootView, id);
      if (userPwdEt == null) {
        break missingId;
      }

      id = R.id.usernameEt;
      AppCompatEditText usernameEt = ViewBindings.findChildViewById(rootView, id);
      if (usernameEt == null) {
        break missingId;
      }

      id = R.id.verfiEt;
      AppCompatEditText verfiEt = ViewBindings.findChildViewById(rootView, id);
      if (verfiEt == null) {
        break missingId;
      }

      // rootView is cast again here, giving the same object as mainView. The argument order must
      // match the constructor's parameter order, since several neighbours share a type.
      return new ActLoginLayoutBinding((NestedScrollView) rootView, checkBox, checkbox, chooseCodeTv,
          codeLoginTv, codeTv, faceLoginBtn, forgetPwdTv, getVCodeBtn, ivLogo, llyContent,
          llyLoginPhonePwd, llyLoginUserNamePwd, loginBtn, loginSubtitleTv, loginTitleTv, mainView,
          myTv, networkDiagnosticTv, otherView, phoneCodeFields, phoneEt, phonePasswordFields,
          privacyPolicyTv, pwdEt, registerTv, tabLayout, userAgreementTv, userNamePwdCheckBox,
          userPwdEt, usernameEt, verfiEt);
    }
    // Reached only through a break. getResourceName turns the saved int id into its resource name
    // for the message. It throws Resources.NotFoundException itself if the id is unknown.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
