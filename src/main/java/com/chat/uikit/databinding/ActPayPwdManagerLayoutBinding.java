/*
 * Holds typed references to nine views with ids in the act_pay_pwd_manager_layout resource, plus
 * that layout's LinearLayout root. Both inflate overloads end in bind. bind looks up every id
 * under the root and calls the private constructor only once all nine are found; otherwise it
 * throws, naming the first id it could not find. Every field is final and set once, so a binding
 * stays tied to the view tree it was built from.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.uikit.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

public final class ActPayPwdManagerLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText confirmPwdEt;

  @NonNull
  public final Button forgotPayPwdBtn;

  @NonNull
  public final TextInputEditText newPwdEt;

  @NonNull
  public final EditText oldPwdEt;

  @NonNull
  public final TextView securityHint;

  @NonNull
  public final Button sendCodeBtn;

  @NonNull
  public final EditText smsCodeEt;

  @NonNull
  public final LinearLayout smsCodeRow;

  @NonNull
  public final MaterialButton sureBtn;

  private ActPayPwdManagerLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText confirmPwdEt, @NonNull Button forgotPayPwdBtn,
      @NonNull TextInputEditText newPwdEt, @NonNull EditText oldPwdEt,
      @NonNull TextView securityHint, @NonNull Button sendCodeBtn, @NonNull EditText smsCodeEt,
      @NonNull LinearLayout smsCodeRow, @NonNull MaterialButton sureBtn) {
    this.rootView = rootView;
    this.confirmPwdEt = confirmPwdEt;
    this.forgotPayPwdBtn = forgotPayPwdBtn;
    this.newPwdEt = newPwdEt;
    this.oldPwdEt = oldPwdEt;
    this.securityHint = securityHint;
    this.sendCodeBtn = sendCodeBtn;
    this.smsCodeEt = smsCodeEt;
    this.smsCodeRow = smsCodeRow;
    this.sureBtn = sureBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActPayPwdManagerLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the view gets no parent layout params and stays detached, so the caller
    // has to put getRoot() into a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActPayPwdManagerLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here so the parent only supplies layout params; attaching happens
    // through the addView below, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.act_pay_pwd_manager_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActPayPwdManagerLayoutBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id so the error can name it.
    int id;
    missingId: {
      id = R.id.confirmPwdEt;
      // Lookups run in field order, so if confirmPwdEt and sureBtn were both absent, id would
      // still hold R.id.confirmPwdEt at the break and only that name would be reported.
      TextInputEditText confirmPwdEt = ViewBindings.findChildViewById(rootView, id);
      if (confirmPwdEt == null) {
        break missingId;
      }

      id = R.id.forgotPayPwdBtn;
      Button forgotPayPwdBtn = ViewBindings.findChildViewById(rootView, id);
      if (forgotPayPwdBtn == null) {
        break missingId;
      }

      id = R.id.newPwdEt;
      TextInputEditText newPwdEt = ViewBindings.findChildViewById(rootView, id);
      if (newPwdEt == null) {
        break missingId;
      }

      id = R.id.oldPwdEt;
      EditText oldPwdEt = ViewBindings.findChildViewById(rootView, id);
      if (oldPwdEt == null) {
        break missingId;
      }

      id = R.id.securityHint;
      TextView securityHint = ViewBindings.findChildViewById(rootView, id);
      if (securityHint == null) {
        break missingId;
      }

      id = R.id.sendCodeBtn;
      Button sendCodeBtn = ViewBindings.findChildViewById(rootView, id);
      if (sendCodeBtn == null) {
        break missingId;
      }

      id = R.id.smsCodeEt;
      EditText smsCodeEt = ViewBindings.findChildViewById(rootView, id);
      if (smsCodeEt == null) {
        break missingId;
      }

      id = R.id.smsCodeRow;
      LinearLayout smsCodeRow = ViewBindings.findChildViewById(rootView, id);
      if (smsCodeRow == null) {
        break missingId;
      }

      id = R.id.sureBtn;
      MaterialButton sureBtn = ViewBindings.findChildViewById(rootView, id);
      if (sureBtn == null) {
        break missingId;
      }

      // This line is reached only when all nine lookups succeeded; the cast throws
      // ClassCastException if the given view is not a LinearLayout, so bind must receive this
      // layout's root.
      return new ActPayPwdManagerLayoutBinding((LinearLayout) rootView, confirmPwdEt,
          forgotPayPwdBtn, newPwdEt, oldPwdEt, securityHint, sendCodeBtn, smsCodeEt, smsCodeRow,
          sureBtn);
    }
    // This line is reached only through a break, so id is the first missing view's id, turned into
    // its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
