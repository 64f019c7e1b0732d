/*
 * Gives typed access to the views of R.layout.layout_tv_payment: back and refresh buttons, an
 * ImageView and four text views, all under a LinearLayout root. Instances come from inflate, which
 * defers to bind, or from bind on a view the caller already holds. The private constructor runs
 * only when bind has found every child.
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

/** Binding for {@code res/layout/layout_tv_payment.xml}. */
@SuppressWarnings("ALL")
public final class LayoutTvPaymentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Set once in the constructor and never null, like each public view field here, because bind
   * will not construct the object while any child is absent.
   */
  @NonNull
  public final Button backButton;

  @NonNull
  public final TextView hintText;

  @NonNull
  public final ImageView qrImage;

  @NonNull
  public final Button refreshButton;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final TextView tariffsText;

  @NonNull
  public final TextView titleText;

  private LayoutTvPaymentBinding(@NonNull LinearLayout rootView, @NonNull Button backButton,
      @NonNull TextView hintText, @NonNull ImageView qrImage, @NonNull Button refreshButton,
      @NonNull TextView statusText, @NonNull TextView tariffsText, @NonNull TextView titleText) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.hintText = hintText;
    this.qrImage = qrImage;
    this.refreshButton = refreshButton;
    this.statusText = statusText;
    this.tariffsText = tariffsText;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutTvPaymentBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with a null parent, so the root is returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutTvPaymentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false and then calling addView means the returned root is the layout
    // itself in both cases. Inflating with true would return the parent instead, and bind would
    // search the wrong view.
    View root = inflater.inflate(R.layout.layout_tv_payment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutTvPaymentBinding bind(@NonNull View rootView) {
    // Look up each required child; leave the block on the first one that is missing.
    int id;
    missingId: {
      id = R.id.backButton;
      Button backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.hintText;
      TextView hintText = ViewBindings.findChildViewById(rootView, id);
      if (hintText == null) {
        break missingId;
      }

      id = R.id.qrImage;
      // The view with this ID must be an ImageView. Any other class raises ClassCastException at
      // this assignment instead of the missing-view exception.
      ImageView qrImage = ViewBindings.findChildViewById(rootView, id);
      if (qrImage == null) {
        break missingId;
      }

      id = R.id.refreshButton;
      Button refreshButton = ViewBindings.findChildViewById(rootView, id);
      if (refreshButton == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.tariffsText;
      TextView tariffsText = ViewBindings.findChildViewById(rootView, id);
      if (tariffsText == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      return new LayoutTvPaymentBinding((LinearLayout) rootView, backButton, hintText, qrImage,
          refreshButton, statusText, tariffsText, titleText);
    }
    // id still holds the ID of the failed lookup; for example it is R.id.statusText when the first
    // four were found. getResourceName renders it as package:type/name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
