/*
 * Binds the terms layout's cancel and confirm buttons and its title and content labels to final
 * fields. bind finds all four by id under the given root and returns a binding, or throws a
 * NullPointerException naming the first id it could not find.
 */
package ui.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirorix.malus.tv.R;

public final class TermBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatButton termCancelButton;

  @NonNull
  public final AppCompatButton termConfirmButton;

  @NonNull
  public final AppCompatTextView termContentLabel;

  @NonNull
  public final AppCompatTextView termTitleLabel;

  private TermBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatButton termCancelButton,
      @NonNull AppCompatButton termConfirmButton,
      @NonNull AppCompatTextView termContentLabel,
      @NonNull AppCompatTextView termTitleLabel) {
    this.rootView = rootView;
    this.termCancelButton = termCancelButton;
    this.termConfirmButton = termConfirmButton;
    this.termContentLabel = termContentLabel;
    this.termTitleLabel = termTitleLabel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TermBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be reported by name.
    int id;
    missingId: {
      id = R.id.termCancelButton;
      // Ids are checked in alphabetical field order (cancel, confirm, content, title), so a layout
      // missing both termCancelButton and termTitleLabel reports only termCancelButton.
      AppCompatButton termCancelButton = ViewBindings.findChildViewById(rootView, id);
      if (termCancelButton == null) {
        break missingId;
      }

      id = R.id.termConfirmButton;
      AppCompatButton termConfirmButton = ViewBindings.findChildViewById(rootView, id);
      if (termConfirmButton == null) {
        break missingId;
      }

      id = R.id.termContentLabel;
      AppCompatTextView termContentLabel = ViewBindings.findChildViewById(rootView, id);
      if (termContentLabel == null) {
        break missingId;
      }

      id = R.id.termTitleLabel;
      AppCompatTextView termTitleLabel = ViewBindings.findChildViewById(rootView, id);
      if (termTitleLabel == null) {
        break missingId;
      }

      // termCancelButton and termConfirmButton are both AppCompatButton, so swapping them here
      // would compile yet bind each field to the other view.
      return new TermBinding((ConstraintLayout) rootView, termCancelButton, termConfirmButton,
          termContentLabel, termTitleLabel);
    }
    // Runs only when a lookup breaks out, since the successful path has already returned.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
