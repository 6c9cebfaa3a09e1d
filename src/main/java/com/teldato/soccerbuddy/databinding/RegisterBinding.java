package com.teldato.soccerbuddy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.teldato.soccerbuddy.R;

public final class RegisterBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnRegister;

  @NonNull
  public final TextView cardHint;

  @NonNull
  public final CheckBox checkPrivacy;

  @NonNull
  public final ImageView imageView2;

  @NonNull
  public final ImageView imgAvatar;

  @NonNull
  public final EditText inputConfirmPassword;

  @NonNull
  public final EditText inputEmail;

  @NonNull
  public final EditText inputFirstName;

  @NonNull
  public final EditText inputLastName;

  @NonNull
  public final EditText inputPassword;

  @NonNull
  public final TextView paymentTypeTitle;

  @NonNull
  public final LinearLayout privacyLayout;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RadioButton radioDirect;

  @NonNull
  public final RadioButton radioGoogle;

  @NonNull
  public final RadioGroup radioPayGroup;

  @NonNull
  public final TextView registerError;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final TextView textGoGames;

  @NonNull
  public final TextView textGoLogin;

  @NonNull
  public final TextView textUrlPrivacy;

  private RegisterBinding(@NonNull ConstraintLayout rootView, @NonNull Button btnRegister,
      @NonNull TextView cardHint, @NonNull CheckBox checkPrivacy, @NonNull ImageView imageView2,
      @NonNull ImageView imgAvatar, @NonNull EditText inputConfirmPassword,
      @NonNull EditText inputEmail, @NonNull EditText inputFirstName, @NonNull EditText inputLastName,
      @NonNull EditText inputPassword, @NonNull TextView paymentTypeTitle,
      @NonNull LinearLayout privacyLayout, @NonNull ProgressBar progressBar,
      @NonNull RadioButton radioDirect, @NonNull RadioButton radioGoogle,
      @NonNull RadioGroup radioPayGroup, @NonNull TextView registerError,
      @NonNull ScrollView scrollView, @NonNull TextView textGoGames, @NonNull TextView textGoLogin,
      @NonNull TextView textUrlPrivacy) {
    this.rootView = rootView;
    this.btnRegister = btnRegister;
    this.cardHint = cardHint;
    this.checkPrivacy = checkPrivacy;
    this.imageView2 = imageView2;
    this.imgAvatar = imgAvatar;
    this.inputConfirmPassword = inputConfirmPassword;
    this.inputEmail = inputEmail;
    this.inputFirstName = inputFirstName;
    this.inputLastName = inputLastName;
    this.inputPassword = inputPassword;
    this.paymentTypeTitle = paymentTypeTitle;
    this.privacyLayout = privacyLayout;
    this.progressBar = progressBar;
    this.radioDirect = radioDirect;
    this.radioGoogle = radioGoogle;
    this.radioPayGroup = radioPayGroup;
    this.registerError = registerError;
    this.scrollView = scrollView;
    this.textGoGames = textGoGames;
    this.textGoLogin = textGoLogin;
    this.textUrlPrivacy = textUrlPrivacy;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RegisterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RegisterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.register, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RegisterBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.btnRegister;
      Button btnRegister = ViewBindings.findChildViewById(rootView, id);
      if (btnRegister == null) {
        break missingId;
      }

      id = R.id.cardHint;
      TextView cardHint = ViewBindings.findChildViewById(rootView, id);
      if (cardHint == null) {
        break missingId;
      }

      id = R.id.checkPrivacy;
      CheckBox checkPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (checkPrivacy == null) {
        break missingId;
      }

      id = R.id.imageView2;
      ImageView imageView2 = ViewBindings.findChildViewById(rootView, id);
      if (imageView2 == null) {
        break missingId;
      }

      id = R.id.imgAvatar;
      ImageView imgAvatar = ViewBindings.findChildViewById(rootView, id);
      if (imgAvatar == null) {
        break missingId;
      }

      id = R.id.inputConfirmPassword;
      EditText inputConfirmPassword = ViewBindings.findChildViewById(rootView, id);
      if (inputConfirmPassword == null) {
        break missingId;
      }

      id = R.id.inputEmail;
      EditText inputEmail = ViewBindings.findChildViewById(rootView, id);
      if (inputEmail == null) {
        break missingId;
      }

      id = R.id.inputFirstName;
      EditText inputFirstName = ViewBindings.findChildViewById(rootView, id);
      if (inputFirstName == null) {
        break missingId;
      }

      id = R.id.inputLastName;
      EditText inputLastName = ViewBindings.findChildViewById(rootView, id);
      if (inputLastName == null) {
        break missingId;
      }

      id = R.id.inputPassword;
      EditText inputPassword = ViewBindings.findChildViewById(rootView, id);
      if (inputPassword == null) {
        break missingId;
      }

      id = R.id.paymentTypeTitle;
      TextView paymentTypeTitle = ViewBindings.findChildViewById(rootView, id);
      if (paymentTypeTitle == null) {
        break missingId;
      }

      id = R.id.privacyLayout;
      LinearLayout privacyLayout = ViewBindings.findChildViewById(rootView, id);
      if (privacyLayout == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.radioDirect;
      RadioButton radioDirect = ViewBindings.findChildViewById(rootView, id);
      if (radioDirect == null) {
        break missingId;
      }

      id = R.id.radioGoogle;
      RadioButton radioGoogle = ViewBindings.findChildViewById(rootView, id);
      if (radioGoogle == null) {
        break missingId;
      }

      id = R.id.radioPayGroup;
      RadioGroup radioPayGroup = ViewBindings.findChildViewById(rootView, id);
      if (radioPayGroup == null) {
        break missingId;
      }

      id = R.id.registerError;
      TextView registerError = ViewBindings.findChildViewById(rootView, id);
      if (registerError == null) {
        break missingId;
      }

      id = R.id.scrollView;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.textGoGames;
      TextView textGoGames = ViewBindings.findChildViewById(rootView, id);
      if (textGoGames == null) {
        break missingId;
      }

      id = R.id.textGoLogin;
      TextView textGoLogin = ViewBindings.findChildViewById(rootView, id);
      if (textGoLogin == null) {
        break missingId;
      }

      id = R.id.textUrlPrivacy;
      TextView textUrlPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (textUrlPrivacy == null) {
        break missingId;
      }

      return new RegisterBinding((ConstraintLayout) rootView, btnRegister, cardHint, checkPrivacy,
          imageView2, imgAvatar, inputConfirmPassword, inputEmail, inputFirstName, inputLastName,
          inputPassword, paymentTypeTitle, privacyLayout, progressBar, radioDirect, radioGoogle,
          radioPayGroup, registerError, scrollView, textGoGames, textGoLogin, textUrlPrivacy);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
