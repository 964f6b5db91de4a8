/*
 * Maps the notice layout's back button, QR code image, URL label, title and two tip labels onto
 * final fields of one binding object. bind is the only factory: it searches the given root for
 * each id and stops at the first that is absent, throwing a NullPointerException that names it.
 * Otherwise it constructs the binding with the root cast to ConstraintLayout.
 */
package ui.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirorix.malus.tv.R;

public final class NoticeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatButton noticeBackButton;

  @NonNull
  public final AppCompatImageView noticeQrcodeImage;

  @NonNull
  public final AppCompatTextView noticeTip2Label;

  @NonNull
  public final AppCompatTextView noticeTipLabel;

  @NonNull
  public final AppCompatTextView noticeTitleLabel;

  @NonNull
  public final AppCompatTextView noticeUrlLabel;

  private NoticeBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatButton noticeBackButton,
      @NonNull AppCompatImageView noticeQrcodeImage, @NonNull AppCompatTextView noticeTip2Label,
      @NonNull AppCompatTextView noticeTipLabel, @NonNull AppCompatTextView noticeTitleLabel,
      @NonNull AppCompatTextView noticeUrlLabel) {
    this.rootView = rootView;
    this.noticeBackButton = noticeBackButton;
    this.noticeQrcodeImage = noticeQrcodeImage;
    this.noticeTip2Label = noticeTip2Label;
    this.noticeTipLabel = noticeTipLabel;
    this.noticeTitleLabel = noticeTitleLabel;
    this.noticeUrlLabel = noticeUrlLabel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the same view that bind received, the one the caller inflated.
    return rootView;
  }

  @NonNull
  public static NoticeBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be reported by name.
    int id;
    missingId: {
      id = R.id.noticeBackButton;
      // On a failed lookup nothing is constructed and no partial binding escapes, so callers get
      // either all six views or an exception.
      AppCompatButton noticeBackButton = ViewBindings.findChildViewById(rootView, id);
      if (noticeBackButton == null) {
        break missingId;
      }

      id = R.id.noticeQrcodeImage;
      AppCompatImageView noticeQrcodeImage = ViewBindings.findChildViewById(rootView, id);
      if (noticeQrcodeImage == null) {
        break missingId;
      }

      id = R.id.noticeTip2Label;
      // When several views are missing, the one reported is whichever comes first in this
      // sequence; for example, noticeTip2Label is checked before noticeTipLabel.
      AppCompatTextView noticeTip2Label = ViewBindings.findChildViewById(rootView, id);
      if (noticeTip2Label == null) {
        break missingId;
      }

      id = R.id.noticeTipLabel;
      AppCompatTextView noticeTipLabel = ViewBindings.findChildViewById(rootView, id);
      if (noticeTipLabel == null) {
        break missingId;
      }

      id = R.id.noticeTitleLabel;
      AppCompatTextView noticeTitleLabel = ViewBindings.findChildViewById(rootView, id);
      if (noticeTitleLabel == null) {
        break missingId;
      }

      id = R.id.noticeUrlLabel;
      AppCompatTextView noticeUrlLabel = ViewBindings.findChildViewById(rootView, id);
      if (noticeUrlLabel == null) {
        break missingId;
      }

      return new NoticeBinding((ConstraintLayout) rootView, noticeBackButton, noticeQrcodeImage,
          noticeTip2Label, noticeTipLabel, noticeTitleLabel, noticeUrlLabel);
    }
    // id is definitely assigned here, because the block's first statement sets it before any break
    // can happen.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
