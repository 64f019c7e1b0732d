/*
 * Gives typed access to the views of R.layout.layout_tv_server_selection: a back button, two text
 * views and a LinearLayout child, all under a LinearLayout root. inflate expands the layout and
 * hands it to bind. bind finds the four children by ID and constructs the object only when all of
 * them exist.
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

/** Binding for {@code res/layout/layout_tv_server_selection.xml}. */
@SuppressWarnings("ALL")
public final class LayoutTvServerSelectionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button backButton;

  /**
   * Typed as LinearLayout, so the element with this ID must be a LinearLayout for bind to succeed.
   */
  @NonNull
  public final LinearLayout serverList;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final TextView titleText;

  private LayoutTvServerSelectionBinding(@NonNull LinearLayout rootView,
      @NonNull Button backButton, @NonNull LinearLayout serverList,
      @NonNull TextView statusText, @NonNull TextView titleText) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.serverList = serverList;
    this.statusText = statusText;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutTvServerSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the root detached, so the caller must add it to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutTvServerSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true needs a non-null parent, because addView is called on it directly.
    View root = inflater.inflate(R.layout.layout_tv_server_selection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutTvServerSelectionBinding bind(@NonNull View rootView) {
    // Look up each required child; leave the block on the first one that is missing.
    int id;
    missingId: {
      id = R.id.backButton;
      Button backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.serverList;
      // Assigning the lookup to a LinearLayout local checks the view's class, and a view of any
      // other class here throws ClassCastException.
      LinearLayout serverList = ViewBindings.findChildViewById(rootView, id);
      if (serverList == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      return new LayoutTvServerSelectionBinding((LinearLayout) rootView, backButton, serverList,
          statusText, titleText);
    }
    // id holds the failed ID. For example, if backButton and serverList exist but statusText does
    // not, the message names statusText and titleText is never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
