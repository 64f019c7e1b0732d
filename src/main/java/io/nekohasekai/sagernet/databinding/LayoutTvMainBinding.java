/*
 * Gives typed access to the views of R.layout.layout_tv_main: four buttons and five text views
 * under a LinearLayout root. Both inflate overloads expand the layout and pass its root to bind.
 * bind resolves each child by ID in a fixed order and builds the object through the private
 * constructor only after all nine are found, so every public field is non-null from then on. The
 * first absent child ends binding with an exception naming its resource.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

/** Binding for {@code res/layout/layout_tv_main.xml}. */
@SuppressWarnings("ALL")
public final class LayoutTvMainBinding implements ViewBinding {
  /**
   * Held as LinearLayout, so getRoot can return the narrower type and callers need no cast.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView connectionStatusText;

  @NonNull
  public final TextView mainTitleText;

  @NonNull
  public final TextView pingText;

  @NonNull
  public final Button powerButton;

  @NonNull
  public final Button renewButton;

  @NonNull
  public final Button serverButton;

  @NonNull
  public final TextView serverText;

  @NonNull
  public final TextView subscriptionText;

  @NonNull
  public final Button supportButton;

  private LayoutTvMainBinding(@NonNull LinearLayout rootView,
      @NonNull TextView connectionStatusText, @NonNull TextView mainTitleText,
      @NonNull TextView pingText, @NonNull Button powerButton, @NonNull Button renewButton,
      @NonNull Button serverButton, @NonNull TextView serverText,
      @NonNull TextView subscriptionText, @NonNull Button supportButton) {
    this.rootView = rootView;
    this.connectionStatusText = connectionStatusText;
    this.mainTitleText = mainTitleText;
    this.pingText = pingText;
    this.powerButton = powerButton;
    this.renewButton = renewButton;
    this.serverButton = serverButton;
    this.serverText = serverText;
    this.subscriptionText = subscriptionText;
    this.supportButton = supportButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutTvMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout params are not resolved against any container, and the
    // caller attaches it later.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutTvMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets the parent only for layout params. addView below does the attaching, so
    // bind receives the layout root rather than the parent. attachToParent true with a null parent
    // throws at addView.
    View root = inflater.inflate(R.layout.layout_tv_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutTvMainBinding bind(@NonNull View rootView) {
    // Look up each required child; leave the block on the first one that is missing.
    int id;
    missingId: {
      // Example: if pingText and renewButton were both absent, the walk stops at pingText, the
      // third check, and the message names only it.
      id = R.id.connectionStatusText;
      TextView connectionStatusText = ViewBindings.findChildViewById(rootView, id);
      if (connectionStatusText == null) {
        break missingId;
      }

      id = R.id.mainTitleText;
      TextView mainTitleText = ViewBindings.findChildViewById(rootView, id);
      if (mainTitleText == null) {
        break missingId;
      }

      id = R.id.pingText;
      TextView pingText = ViewBindings.findChildViewById(rootView, id);
      if (pingText == null) {
        break missingId;
      }

      id = R.id.powerButton;
      // Each local is typed, so a view with the right ID but another class, such as a TextView
      // under powerButton, fails with ClassCastException rather than reaching the missing-view
      // message.
      Button powerButton = ViewBindings.findChildViewById(rootView, id);
      if (powerButton == null) {
        break missingId;
      }

      id = R.id.renewButton;
      Button renewButton = ViewBindings.findChildViewById(rootView, id);
      if (renewButton == null) {
        break missingId;
      }

      id = R.id.serverButton;
      Button serverButton = ViewBindings.findChildViewById(rootView, id);
      if (serverButton == null) {
        break missingId;
      }

      id = R.id.serverText;
      TextView serverText = ViewBindings.findChildViewById(rootView, id);
      if (serverText == null) {
        break missingId;
      }

      id = R.id.subscriptionText;
      TextView subscriptionText = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionText == null) {
        break missingId;
      }

      id = R.id.supportButton;
      Button supportButton = ViewBindings.findChildViewById(rootView, id);
      if (supportButton == null) {
        break missingId;
      }

      // This cast requires the layout's root element to be a LinearLayout. Any other root type
      // throws ClassCastException, and only after all children have been found.
      return new LayoutTvMainBinding((LinearLayout) rootView, connectionStatusText, mainTitleText,
          pingText, powerButton, renewButton, serverButton, serverText, subscriptionText,
          supportButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
