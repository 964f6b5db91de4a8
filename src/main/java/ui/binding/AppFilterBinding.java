/*
 * Resolves the app filter layout's list, progress bar and title from an already inflated root and
 * keeps them in final fields, with getRoot returning that root. bind looks up each view by id in
 * turn and throws a NullPointerException naming the first id it cannot find. There is no inflate
 * entry point, so the caller inflates the layout itself.
 */
package ui.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirorix.malus.tv.R;

public final class AppFilterBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView appFilterList;

  @NonNull
  public final ContentLoadingProgressBar appFilterProgressBar;

  @NonNull
  public final AppCompatTextView appFilterTitle;

  private AppFilterBinding(@NonNull ConstraintLayout rootView, @NonNull RecyclerView appFilterList,
      @NonNull ContentLoadingProgressBar appFilterProgressBar,
      @NonNull AppCompatTextView appFilterTitle) {
    this.rootView = rootView;
    this.appFilterList = appFilterList;
    this.appFilterProgressBar = appFilterProgressBar;
    this.appFilterTitle = appFilterTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AppFilterBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be reported by name.
    int id;
    missingId: {
      id = R.id.appFilterList;
      // findChildViewById searches the views below rootView; a null here means no such descendant
      // carries this id.
      RecyclerView appFilterList = ViewBindings.findChildViewById(rootView, id);
      if (appFilterList == null) {
        break missingId;
      }

      id = R.id.appFilterProgressBar;
      ContentLoadingProgressBar appFilterProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (appFilterProgressBar == null) {
        break missingId;
      }

      id = R.id.appFilterTitle;
      AppCompatTextView appFilterTitle = ViewBindings.findChildViewById(rootView, id);
      if (appFilterTitle == null) {
        break missingId;
      }

      // The root is cast only after all lookups succeed, so a root of another type fails here with
      // ClassCastException.
      return new AppFilterBinding((ConstraintLayout) rootView, appFilterList, appFilterProgressBar,
          appFilterTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
