/*
 * Gives typed access to the guide layout's code label, QR code image, two tip labels and title
 * label, all found under the root passed to bind. bind checks the five ids in a fixed order and
 * returns a binding only if every one resolves. The first missing id ends the search and is
 * reported by resource name in a NullPointerException.
 */
package ui.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirorix.malus.tv.R;

public final class GuideBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatTextView guideCodeLabel;

  @NonNull
  public final AppCompatImageView guideQrcodeImage;

  @NonNull
  public final AppCompatTextView guideTip1;

  @NonNull
  public final AppCompatTextView guideTip2;

  @NonNull
  public final AppCompatTextView guideTitleLabel;

  private GuideBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatTextView guideCodeLabel,
      @NonNull AppCompatImageView guideQrcodeImage, @NonNull AppCompatTextView guideTip1,
      @NonNull AppCompatTextView guideTip2, @NonNull AppCompatTextView guideTitleLabel) {
    this.rootView = rootView;
    this.guideCodeLabel = guideCodeLabel;
    this.guideQrcodeImage = guideQrcodeImage;
    this.guideTip1 = guideTip1;
    this.guideTip2 = guideTip2;
    this.guideTitleLabel = guideTitleLabel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GuideBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be reported by name.
    int id;
    missingId: {
      id = R.id.guideCodeLabel;
      // Each step overwrites id before its lookup, so when a null breaks out, id is exactly the
      // one that failed. For example, if guideTip2 is absent, id is R.id.guideTip2 and
      // guideTitleLabel is never looked up.
      AppCompatTextView guideCodeLabel = ViewBindings.findChildViewById(rootView, id);
      if (guideCodeLabel == null) {
        break missingId;
      }

      id = R.id.guideQrcodeImage;
      AppCompatImageView guideQrcodeImage = ViewBindings.findChildViewById(rootView, id);
      if (guideQrcodeImage == null) {
        break missingId;
      }

      id = R.id.guideTip1;
      AppCompatTextView guideTip1 = ViewBindings.findChildViewById(rootView, id);
      if (guideTip1 == null) {
        break missingId;
      }

      id = R.id.guideTip2;
      AppCompatTextView guideTip2 = ViewBindings.findChildViewById(rootView, id);
      if (guideTip2 == null) {
        break missingId;
      }

      id = R.id.guideTitleLabel;
      AppCompatTextView guideTitleLabel = ViewBindings.findChildViewById(rootView, id);
      if (guideTitleLabel == null) {
        break missingId;
      }

      // The cast to ConstraintLayout comes last, after all five lookups, so the root's type is
      // checked only once every child has been found.
      return new GuideBinding((ConstraintLayout) rootView, guideCodeLabel, guideQrcodeImage,
          guideTip1, guideTip2, guideTitleLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
