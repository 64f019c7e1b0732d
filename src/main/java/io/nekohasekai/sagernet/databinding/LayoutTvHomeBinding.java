/*
 * Gives typed access to the views of R.layout.layout_tv_home: two buttons and three text views.
 * Both inflate overloads expand the layout and pass its root to bind. bind finds each child by ID
 * and calls the private constructor only once all five are present. The root is kept as a plain
 * View with no cast, so any root element type is accepted.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

/** Binding for {@code res/layout/layout_tv_home.xml}. */
@SuppressWarnings("ALL")
public final class LayoutTvHomeBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final Button showQrButton;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final TextView summaryText;

  @NonNull
  public final Button supportButton;

  @NonNull
  public final TextView titleText;

  private LayoutTvHomeBinding(@NonNull View rootView, @NonNull Button showQrButton,
      @NonNull TextView statusText, @NonNull TextView summaryText, @NonNull Button supportButton,
      @NonNull TextView titleText) {
    this.rootView = rootView;
    this.showQrButton = showQrButton;
    this.statusText = statusText;
    this.summaryText = summaryText;
    this.supportButton = supportButton;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutTvHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with attach false leaves the root detached, with layout params not taken from
    // any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutTvHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so its layout params apply. Attaching is a separate step so that
    // bind always receives the layout root, never the parent. A true attachToParent with a null
    // parent throws at addView.
    View root = inflater.inflate(R.layout.layout_tv_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutTvHomeBinding bind(@NonNull View rootView) {
    // Look up each required child; leave the block on the first one that is missing.
    int id;
    missingId: {
      id = R.id.showQrButton;
      Button showQrButton = ViewBindings.findChildViewById(rootView, id);
      if (showQrButton == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.summaryText;
      TextView summaryText = ViewBindings.findChildViewById(rootView, id);
      if (summaryText == null) {
        break missingId;
      }

      id = R.id.supportButton;
      Button supportButton = ViewBindings.findChildViewById(rootView, id);
      if (supportButton == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      return new LayoutTvHomeBinding(rootView, showQrButton, statusText, summaryText, supportButton,
          titleText);
    }
    // At this point id still holds the ID of the lookup that failed, and getResourceName renders
    // it in package:type/name form. If several views are absent, only the first in lookup order is
    // named.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
