/*
 * Binds a progress dialog layout whose root is a LinearLayout holding one title text view. bind
 * finds that view by id and throws a NullPointerException naming the id if it is missing;
 * otherwise it casts the root to LinearLayout.
 */
package ui.binding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirorix.malus.tv.R;

public final class ProgressDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatTextView dialogProgressTitle;

  private ProgressDialogBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatTextView dialogProgressTitle) {
    this.rootView = rootView;
    this.dialogProgressTitle = dialogProgressTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProgressDialogBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be reported by name.
    int id;
    missingId: {
      id = R.id.dialogProgressTitle;
      AppCompatTextView dialogProgressTitle = ViewBindings.findChildViewById(rootView, id);
      if (dialogProgressTitle == null) {
        break missingId;
      }

      // The root must be a LinearLayout; any other root type throws ClassCastException here, after
      // the title lookup has already succeeded.
      return new ProgressDialogBinding((LinearLayout) rootView, dialogProgressTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
