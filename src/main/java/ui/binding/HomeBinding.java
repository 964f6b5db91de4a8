/*
 * Wraps the home layout. bind finds seven child views, among them a ConnectStateView, a trial
 * progress bar and a route-switching Group, and stores them in final fields beside the root. The
 * fields are set once in the private constructor, so a caller holds one binding per inflated root
 * and reads views from it instead of calling findViewById. Any missing id aborts bind with a
 * NullPointerException that names it.
 */
package ui.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirorix.malus.tv.R;
import com.mirorix.malus.tv.home.ConnectStateView;

public final class HomeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatTextView appSwitchButton;

  @NonNull
  public final AppCompatTextView currentRouteLabel;

  @NonNull
  public final AppCompatButton homeCampaignButton;

  @NonNull
  public final ConnectStateView homeStatusButton;

  @NonNull
  public final ContentLoadingProgressBar homeTrialProgressBar;

  @NonNull
  public final AppCompatButton switchRouteButton;

  /**
   * A ConstraintLayout Group draws nothing itself; it applies its visibility and elevation to the
   * views it references.
   */
  @NonNull
  public final Group switchRouteGroup;

  private HomeBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatTextView appSwitchButton, @NonNull AppCompatTextView currentRouteLabel,
      @NonNull AppCompatButton homeCampaignButton, @NonNull ConnectStateView homeStatusButton,
      @NonNull ContentLoadingProgressBar homeTrialProgressBar,
      @NonNull AppCompatButton switchRouteButton, @NonNull Group switchRouteGroup) {
    this.rootView = rootView;
    this.appSwitchButton = appSwitchButton;
    this.currentRouteLabel = currentRouteLabel;
    this.homeCampaignButton = homeCampaignButton;
    this.homeStatusButton = homeStatusButton;
    this.homeTrialProgressBar = homeTrialProgressBar;
    this.switchRouteButton = switchRouteButton;
    this.switchRouteGroup = switchRouteGroup;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be reported by name.
    int id;
    missingId: {
      id = R.id.appSwitchButton;
      AppCompatTextView appSwitchButton = ViewBindings.findChildViewById(rootView, id);
      if (appSwitchButton == null) {
        break missingId;
      }

      id = R.id.currentRouteLabel;
      AppCompatTextView currentRouteLabel = ViewBindings.findChildViewById(rootView, id);
      if (currentRouteLabel == null) {
        break missingId;
      }

      id = R.id.homeCampaignButton;
      AppCompatButton homeCampaignButton = ViewBindings.findChildViewById(rootView, id);
      if (homeCampaignButton == null) {
        break missingId;
      }

      id = R.id.homeStatusButton;
      // The generic return of findChildViewById is cast to this declared type at the assignment. A
      // view with this id but of another class therefore throws ClassCastException rather than
      // yielding null.
      ConnectStateView homeStatusButton = ViewBindings.findChildViewById(rootView, id);
      if (homeStatusButton == null) {
        break missingId;
      }

      id = R.id.homeTrialProgressBar;
      ContentLoadingProgressBar homeTrialProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (homeTrialProgressBar == null) {
        break missingId;
      }

      id = R.id.switchRouteButton;
      AppCompatButton switchRouteButton = ViewBindings.findChildViewById(rootView, id);
      if (switchRouteButton == null) {
        break missingId;
      }

      id = R.id.switchRouteGroup;
      // Group is a helper that ConstraintLayout keeps as a child view, so findChildViewById finds
      // it by id like any widget.
      Group switchRouteGroup = ViewBindings.findChildViewById(rootView, id);
      if (switchRouteGroup == null) {
        break missingId;
      }

      // rootView is cast to ConstraintLayout only here, after every lookup has succeeded; getRoot
      // later returns it with that type.
      return new HomeBinding((ConstraintLayout) rootView, appSwitchButton, currentRouteLabel,
          homeCampaignButton, homeStatusButton, homeTrialProgressBar, switchRouteButton,
          switchRouteGroup);
    }
    // Only the break statements lead here, since the successful path returns inside the block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
