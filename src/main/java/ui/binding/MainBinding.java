/*
 * Collects the main screen's container, logo, three navigation buttons, slide layout and version
 * label from an inflated root. bind resolves them by id in declaration order and throws a
 * NullPointerException naming the first id not found. Otherwise it passes all seven views, with
 * the root cast to ConstraintLayout, to the private constructor. The instance keeps no other
 * state; every field is final and set once.
 */
package ui.binding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirorix.malus.tv.R;

public final class MainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout mainContainer;

  @NonNull
  public final AppCompatImageView mainLogoImage;

  @NonNull
  public final AppCompatButton mainProfileButton;

  @NonNull
  public final AppCompatButton mainProxyButton;

  @NonNull
  public final AppCompatButton mainSettingButton;

  /**
   * A nested ConstraintLayout distinct from the root; getRoot never returns it.
   */
  @NonNull
  public final ConstraintLayout mainSlideLayout;

  @NonNull
  public final AppCompatTextView mainVersionLabel;

  private MainBinding(@NonNull ConstraintLayout rootView, @NonNull FrameLayout mainContainer,
      @NonNull AppCompatImageView mainLogoImage, @NonNull AppCompatButton mainProfileButton,
      @NonNull AppCompatButton mainProxyButton, @NonNull AppCompatButton mainSettingButton,
      @NonNull ConstraintLayout mainSlideLayout, @NonNull AppCompatTextView mainVersionLabel) {
    this.rootView = rootView;
    this.mainContainer = mainContainer;
    this.mainLogoImage = mainLogoImage;
    this.mainProfileButton = mainProfileButton;
    this.mainProxyButton = mainProxyButton;
    this.mainSettingButton = mainSettingButton;
    this.mainSlideLayout = mainSlideLayout;
    this.mainVersionLabel = mainVersionLabel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be reported by name.
    int id;
    // A labeled block lets each failed lookup jump past the return to the shared error path with
    // one break, with no flag or nested ifs.
    missingId: {
      id = R.id.mainContainer;
      // findChildViewById returns null when no descendant of rootView has this id; it does not
      // match rootView itself.
      FrameLayout mainContainer = ViewBindings.findChildViewById(rootView, id);
      if (mainContainer == null) {
        break missingId;
      }

      id = R.id.mainLogoImage;
      AppCompatImageView mainLogoImage = ViewBindings.findChildViewById(rootView, id);
      if (mainLogoImage == null) {
        break missingId;
      }

      id = R.id.mainProfileButton;
      AppCompatButton mainProfileButton = ViewBindings.findChildViewById(rootView, id);
      if (mainProfileButton == null) {
        break missingId;
      }

      id = R.id.mainProxyButton;
      AppCompatButton mainProxyButton = ViewBindings.findChildViewById(rootView, id);
      if (mainProxyButton == null) {
        break missingId;
      }

      id = R.id.mainSettingButton;
      AppCompatButton mainSettingButton = ViewBindings.findChildViewById(rootView, id);
      if (mainSettingButton == null) {
        break missingId;
      }

      id = R.id.mainSlideLayout;
      ConstraintLayout mainSlideLayout = ViewBindings.findChildViewById(rootView, id);
      if (mainSlideLayout == null) {
        break missingId;
      }

      id = R.id.mainVersionLabel;
      AppCompatTextView mainVersionLabel = ViewBindings.findChildViewById(rootView, id);
      if (mainVersionLabel == null) {
        break missingId;
      }

      // Reached only when all seven views exist. A layout lacking only mainVersionLabel breaks out
      // at the last check, after six successful lookups.
      return new MainBinding((ConstraintLayout) rootView, mainContainer, mainLogoImage,
          mainProfileButton, mainProxyButton, mainSettingButton, mainSlideLayout, mainVersionLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
