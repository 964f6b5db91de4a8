/*
 * Holds the proxy route layout's list and title, found by id under a root the caller has already
 * inflated. bind throws a NullPointerException naming the first missing id; otherwise it returns a
 * binding whose getRoot is that root cast to ConstraintLayout.
 */
package ui.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirorix.malus.tv.R;

public final class ProxyRouteBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * A plain RecyclerView reference; this binding sets no adapter or layout manager on it.
   */
  @NonNull
  public final RecyclerView proxyRouteList;

  @NonNull
  public final AppCompatTextView proxyRouteTitle;

  private ProxyRouteBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView proxyRouteList, @NonNull AppCompatTextView proxyRouteTitle) {
    this.rootView = rootView;
    this.proxyRouteList = proxyRouteList;
    this.proxyRouteTitle = proxyRouteTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProxyRouteBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be reported by name.
    int id;
    missingId: {
      id = R.id.proxyRouteList;
      RecyclerView proxyRouteList = ViewBindings.findChildViewById(rootView, id);
      if (proxyRouteList == null) {
        break missingId;
      }

      // Checked only after the list lookup succeeds, so if both views are absent the message names
      // proxyRouteList.
      id = R.id.proxyRouteTitle;
      AppCompatTextView proxyRouteTitle = ViewBindings.findChildViewById(rootView, id);
      if (proxyRouteTitle == null) {
        break missingId;
      }

      return new ProxyRouteBinding((ConstraintLayout) rootView, proxyRouteList, proxyRouteTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
