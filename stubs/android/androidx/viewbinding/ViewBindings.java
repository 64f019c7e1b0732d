// Stand-in for androidx.viewbinding (not served by any registry here): the lookup that the
// generated binding classes call.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.Nullable;

public final class ViewBindings {
  private ViewBindings() {}

  /** The view with this id below rootView, or null when there is none. */
  @Nullable
  public static <T extends View> T findChildViewById(View rootView, int id) {
    return rootView.findViewById(id);
  }
}
