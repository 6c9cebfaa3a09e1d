package com.teldato.soccerbuddy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.teldato.soccerbuddy.R;

public final class UserMenuBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout accountData;

  @NonNull
  public final ImageView idAvatar;

  @NonNull
  public final ImageView idCheckEn;

  @NonNull
  public final ImageView idCheckEs;

  @NonNull
  public final ImageView idEnglish;

  @NonNull
  public final ImageView idSpanish;

  @NonNull
  public final TableRow mnContrarian;

  @NonNull
  public final TableRow mnExport;

  @NonNull
  public final TableRow mnGetOur;

  @NonNull
  public final TableRow mnHelp;

  @NonNull
  public final TableRow mnHome;

  @NonNull
  public final TableRow mnSettings;

  @NonNull
  public final TableRow mnSubscriptions;

  @NonNull
  public final TableRow mnValueBets;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final TextView textEmail;

  @NonNull
  public final TextView textUserName;

  private UserMenuBinding(@NonNull ScrollView rootView, @NonNull LinearLayout accountData,
      @NonNull ImageView idAvatar, @NonNull ImageView idCheckEn, @NonNull ImageView idCheckEs,
      @NonNull ImageView idEnglish, @NonNull ImageView idSpanish, @NonNull TableRow mnContrarian,
      @NonNull TableRow mnExport, @NonNull TableRow mnGetOur, @NonNull TableRow mnHelp,
      @NonNull TableRow mnHome, @NonNull TableRow mnSettings, @NonNull TableRow mnSubscriptions,
      @NonNull TableRow mnValueBets, @NonNull ScrollView scrollView, @NonNull TextView textEmail,
      @NonNull TextView textUserName) {
    this.rootView = rootView;
    this.accountData = accountData;
    this.idAvatar = idAvatar;
    this.idCheckEn = idCheckEn;
    this.idCheckEs = idCheckEs;
    this.idEnglish = idEnglish;
    this.idSpanish = idSpanish;
    this.mnContrarian = mnContrarian;
    this.mnExport = mnExport;
    this.mnGetOur = mnGetOur;
    this.mnHelp = mnHelp;
    this.mnHome = mnHome;
    this.mnSettings = mnSettings;
    this.mnSubscriptions = mnSubscriptions;
    this.mnValueBets = mnValueBets;
    this.scrollView = scrollView;
    this.textEmail = textEmail;
    this.textUserName = textUserName;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static UserMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UserMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.user_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UserMenuBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.accountData;
      LinearLayout accountData = ViewBindings.findChildViewById(rootView, id);
      if (accountData == null) {
        break missingId;
      }

      id = R.id.idAvatar;
      ImageView idAvatar = ViewBindings.findChildViewById(rootView, id);
      if (idAvatar == null) {
        break missingId;
      }

      id = R.id.idCheckEn;
      ImageView idCheckEn = ViewBindings.findChildViewById(rootView, id);
      if (idCheckEn == null) {
        break missingId;
      }

      id = R.id.idCheckEs;
      ImageView idCheckEs = ViewBindings.findChildViewById(rootView, id);
      if (idCheckEs == null) {
        break missingId;
      }

      id = R.id.idEnglish;
      ImageView idEnglish = ViewBindings.findChildViewById(rootView, id);
      if (idEnglish == null) {
        break missingId;
      }

      id = R.id.idSpanish;
      ImageView idSpanish = ViewBindings.findChildViewById(rootView, id);
      if (idSpanish == null) {
        break missingId;
      }

      id = R.id.mnContrarian;
      TableRow mnContrarian = ViewBindings.findChildViewById(rootView, id);
      if (mnContrarian == null) {
        break missingId;
      }

      id = R.id.mnExport;
      TableRow mnExport = ViewBindings.findChildViewById(rootView, id);
      if (mnExport == null) {
        break missingId;
      }

      id = R.id.mnGetOur;
      TableRow mnGetOur = ViewBindings.findChildViewById(rootView, id);
      if (mnGetOur == null) {
        break missingId;
      }

      id = R.id.mnHelp;
      TableRow mnHelp = ViewBindings.findChildViewById(rootView, id);
      if (mnHelp == null) {
        break missingId;
      }

      id = R.id.mnHome;
      TableRow mnHome = ViewBindings.findChildViewById(rootView, id);
      if (mnHome == null) {
        break missingId;
      }

      id = R.id.mnSettings;
      TableRow mnSettings = ViewBindings.findChildViewById(rootView, id);
      if (mnSettings == null) {
        break missingId;
      }

      id = R.id.mnSubscriptions;
      TableRow mnSubscriptions = ViewBindings.findChildViewById(rootView, id);
      if (mnSubscriptions == null) {
        break missingId;
      }

      id = R.id.mnValueBets;
      TableRow mnValueBets = ViewBindings.findChildViewById(rootView, id);
      if (mnValueBets == null) {
        break missingId;
      }

      ScrollView scrollView = (ScrollView) rootView;

      id = R.id.textEmail;
      TextView textEmail = ViewBindings.findChildViewById(rootView, id);
      if (textEmail == null) {
        break missingId;
      }

      id = R.id.textUserName;
      TextView textUserName = ViewBindings.findChildViewById(rootView, id);
      if (textUserName == null) {
        break missingId;
      }

      return new UserMenuBinding((ScrollView) rootView, accountData, idAvatar, idCheckEn, idCheckEs,
          idEnglish, idSpanish, mnContrarian, mnExport, mnGetOur, mnHelp, mnHome, mnSettings,
          mnSubscriptions, mnValueBets, scrollView, textEmail, textUserName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
