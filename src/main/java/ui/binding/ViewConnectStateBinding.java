package ui.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirorix.malus.tv.R;

/**
 * Holds the views of the connect state layout, which its view inflates into itself, so the root is
 * the view passed to bind.
 */
public final class ViewConnectStateBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final AppCompatTextView stateSubtitleLabel;

  @NonNull
  public final AppCompatTextView stateTitleLabel;

  @NonNull
  public final AppCompatTextView stateToggleLabel;

  private ViewConnectStateBinding(@NonNull View rootView,
      @NonNull AppCompatTextView stateSubtitleLabel, @NonNull AppCompatTextView stateTitleLabel,
      @NonNull AppCompatTextView stateToggleLabel) {
    this.rootView = rootView;
    this.stateSubtitleLabel = stateSubtitleLabel;
    this.stateTitleLabel = stateTitleLabel;
    this.stateToggleLabel = stateToggleLabel;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewConnectStateBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be reported by name.
    int id;
    missingId: {
      id = R.id.stateSubtitleLabel;
      AppCompatTextView stateSubtitleLabel = ViewBindings.findChildViewById(rootView, id);
      if (stateSubtitleLabel == null) {
        break missingId;
      }

      id = R.id.stateTitleLabel;
      AppCompatTextView stateTitleLabel = ViewBindings.findChildViewById(rootView, id);
      if (stateTitleLabel == null) {
        break missingId;
      }

      id = R.id.stateToggleLabel;
      AppCompatTextView stateToggleLabel = ViewBindings.findChildViewById(rootView, id);
      if (stateToggleLabel == null) {
        break missingId;
      }

      return new ViewConnectStateBinding(rootView, stateSubtitleLabel, stateTitleLabel,
          stateToggleLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
