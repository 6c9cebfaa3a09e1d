package com.teldato.soccerbuddy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.teldato.soccerbuddy.R;

public final class LoginBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnLogin;

  @NonNull
  public final EditText inputLoginEmail;

  @NonNull
  public final EditText inputLoginPassword;

  @NonNull
  public final ProgressBar progressBar;

  private LoginBinding(@NonNull LinearLayout rootView, @NonNull Button btnLogin,
      @NonNull EditText inputLoginEmail, @NonNull EditText inputLoginPassword,
      @NonNull ProgressBar progressBar) {
    this.rootView = rootView;
    this.btnLogin = btnLogin;
    this.inputLoginEmail = inputLoginEmail;
    this.inputLoginPassword = inputLoginPassword;
    this.progressBar = progressBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoginBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.btnLogin;
      Button btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.inputLoginEmail;
      EditText inputLoginEmail = ViewBindings.findChildViewById(rootView, id);
      if (inputLoginEmail == null) {
        break missingId;
      }

      id = R.id.inputLoginPassword;
      EditText inputLoginPassword = ViewBindings.findChildViewById(rootView, id);
      if (inputLoginPassword == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      return new LoginBinding((LinearLayout) rootView, btnLogin, inputLoginEmail,
          inputLoginPassword, progressBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
