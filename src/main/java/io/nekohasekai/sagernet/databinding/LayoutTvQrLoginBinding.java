/*
 * Gives typed access to the views of R.layout.layout_tv_qr_login: back and refresh buttons, an
 * ImageView and five text views inside a LinearLayout root. inflate expands the layout and passes
 * the root to bind. bind resolves all eight children by ID in alphabetical order and builds the
 * object only when each is present; otherwise it throws for the first absent one.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

/** Binding for {@code res/layout/layout_tv_qr_login.xml}. */
@SuppressWarnings("ALL")
public final class LayoutTvQrLoginBinding implements ViewBinding {
  /**
   * Narrowed to LinearLayout once, by the cast in bind, so getRoot hands callers that type
   * directly.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button backButton;

  @NonNull
  public final TextView codeText;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final TextView qrHintText;

  @NonNull
  public final ImageView qrImage;

  @NonNull
  public final TextView qrTitleText;

  @NonNull
  public final Button refreshQrButton;

  @NonNull
  public final TextView timerText;

  private LayoutTvQrLoginBinding(@NonNull LinearLayout rootView, @NonNull Button backButton,
      @NonNull TextView codeText, @NonNull TextView errorText, @NonNull TextView qrHintText,
      @NonNull ImageView qrImage, @NonNull TextView qrTitleText,
      @NonNull Button refreshQrButton, @NonNull TextView timerText) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.codeText = codeText;
    this.errorText = errorText;
    this.qrHintText = qrHintText;
    this.qrImage = qrImage;
    this.qrTitleText = qrTitleText;
    this.refreshQrButton = refreshQrButton;
    this.timerText = timerText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutTvQrLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the root detached, with layout params unresolved; use the other overload with a
    // parent when those params matter.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutTvQrLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_tv_qr_login, parent, false);
    // This branch needs a non-null parent, since a null parent with true throws
    // NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutTvQrLoginBinding bind(@NonNull View rootView) {
    // Look up each required child; leave the block on the first one that is missing.
    int id;
    // The label lets every check exit to one shared error path. id is assigned before each lookup
    // so that it names the failed view when control reaches the code after the block.
    missingId: {
      id = R.id.backButton;
      Button backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.codeText;
      TextView codeText = ViewBindings.findChildViewById(rootView, id);
      if (codeText == null) {
        break missingId;
      }

      id = R.id.errorText;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.qrHintText;
      TextView qrHintText = ViewBindings.findChildViewById(rootView, id);
      if (qrHintText == null) {
        break missingId;
      }

      id = R.id.qrImage;
      ImageView qrImage = ViewBindings.findChildViewById(rootView, id);
      if (qrImage == null) {
        break missingId;
      }

      id = R.id.qrTitleText;
      TextView qrTitleText = ViewBindings.findChildViewById(rootView, id);
      if (qrTitleText == null) {
        break missingId;
      }

      id = R.id.refreshQrButton;
      // refreshQrButton is checked seventh, so if it and timerText were both absent, only
      // refreshQrButton would be reported.
      Button refreshQrButton = ViewBindings.findChildViewById(rootView, id);
      if (refreshQrButton == null) {
        break missingId;
      }

      id = R.id.timerText;
      TextView timerText = ViewBindings.findChildViewById(rootView, id);
      if (timerText == null) {
        break missingId;
      }

      // The LinearLayout cast happens only after all eight lookups succeed, so a wrong root type
      // surfaces as ClassCastException, not as the missing-view message.
      return new LayoutTvQrLoginBinding((LinearLayout) rootView, backButton, codeText, errorText,
          qrHintText, qrImage, qrTitleText, refreshQrButton, timerText);
    }
    // Example: if only backButton and codeText were found, id is R.id.errorText, and the exception
    // message ends with that entry's name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
