/*
 * Binds the browser screen's inflated views to typed, final fields. Both inflate methods end in
 * bind. bind looks up the progress bar, web view and toolbar by id, and builds the instance only
 * when all three are found; otherwise it throws. The root also serves as rootLayout, so both
 * fields refer to the same view.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirorix.malus.tv.R;
import com.mirorix.malus.tv.browser.AppCompatWebView;

public final class ActivityBrowserBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout rootLayout;

  @NonNull
  public final ContentLoadingProgressBar browserProgressBar;

  @NonNull
  public final AppCompatWebView browserWebView;

  @NonNull
  public final Toolbar toolbar;

  private ActivityBrowserBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout rootLayout,
      @NonNull ContentLoadingProgressBar browserProgressBar,
      @NonNull AppCompatWebView browserWebView, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.rootLayout = rootLayout;
    this.browserProgressBar = browserProgressBar;
    this.browserWebView = browserWebView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBrowserBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBrowserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false and calling addView by hand keeps root as the inflated
    // layout, since LayoutInflater returns the parent when it attaches. parent must be non-null
    // whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_browser, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBrowserBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be reported by name.
    int id;
    missingId: {
      // This cast runs before any lookup, so a root that is not a ConstraintLayout throws
      // ClassCastException rather than the missing-view message.
      ConstraintLayout rootLayout = (ConstraintLayout) rootView;

      id = R.id.browserProgressBar;
      // Lookups run in this order and stop at the first null, so only the first missing view is
      // reported.
      ContentLoadingProgressBar browserProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (browserProgressBar == null) {
        break missingId;
      }

      id = R.id.browserWebView;
      AppCompatWebView browserWebView = ViewBindings.findChildViewById(rootView, id);
      if (browserWebView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivityBrowserBinding((ConstraintLayout) rootView, rootLayout,
          browserProgressBar, browserWebView, toolbar);
    }
    // Reached only through a break. getResourceName turns id into a package:type/entry name, such
    // as one ending in id/toolbar when the toolbar is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
