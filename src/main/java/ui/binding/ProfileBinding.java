/*
 * Binds the profile layout's twelve child views: four PurchasePlanView entries, a card with email
 * and expiry texts, four Guidelines, and a Group over the purchase plans. bind resolves each id in
 * a set order, alphabetical by field name, and builds the binding only when all twelve exist. The
 * first absent id is reported in a NullPointerException. The constructor stores every view as
 * given, so each field stays fixed for the life of the binding.
 */
package ui.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirorix.malus.tv.R;
import com.mirorix.malus.tv.profile.PurchasePlanView;

public final class ProfileBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The four plan views are named first, second, third and forth, and bind looks them up in
   * alphabetical order of those names, so forthProduction is checked second.
   */
  @NonNull
  public final PurchasePlanView firstProduction;

  @NonNull
  public final PurchasePlanView forthProduction;

  /**
   * Guidelines are invisible ConstraintLayout helpers that serve as anchors, yet their ids must
   * still be present or bind fails.
   */
  @NonNull
  public final Guideline profileBottomGuideline;

  @NonNull
  public final AppCompatTextView profileCardEmailText;

  @NonNull
  public final AppCompatTextView profileCardExpiredTitle;

  /**
   * A nested ConstraintLayout that bind finds by id. Its children need no separate search, because
   * findChildViewById already covers every descendant of the root.
   */
  @NonNull
  public final ConstraintLayout profileCardLayout;

  @NonNull
  public final Guideline profileEndGuideline;

  @NonNull
  public final Guideline profileStartGuideline;

  @NonNull
  public final Guideline profileTopGuideline;

  /**
   * A Group applies its visibility to every view it references.
   */
  @NonNull
  public final Group purchasePlansGroup;

  @NonNull
  public final PurchasePlanView secondProduction;

  @NonNull
  public final PurchasePlanView thirdProduction;

  private ProfileBinding(@NonNull ConstraintLayout rootView,
      @NonNull PurchasePlanView firstProduction, @NonNull PurchasePlanView forthProduction,
      @NonNull Guideline profileBottomGuideline,
      @NonNull AppCompatTextView profileCardEmailText,
      @NonNull AppCompatTextView profileCardExpiredTitle,
      @NonNull ConstraintLayout profileCardLayout, @NonNull Guideline profileEndGuideline,
      @NonNull Guideline profileStartGuideline, @NonNull Guideline profileTopGuideline,
      @NonNull Group purchasePlansGroup, @NonNull PurchasePlanView secondProduction,
      @NonNull PurchasePlanView thirdProduction) {
    this.rootView = rootView;
    this.firstProduction = firstProduction;
    this.forthProduction = forthProduction;
    this.profileBottomGuideline = profileBottomGuideline;
    this.profileCardEmailText = profileCardEmailText;
    this.profileCardExpiredTitle = profileCardExpiredTitle;
    this.profileCardLayout = profileCardLayout;
    this.profileEndGuideline = profileEndGuideline;
    this.profileStartGuideline = profileStartGuideline;
    this.profileTopGuideline = profileTopGuideline;
    this.purchasePlansGroup = purchasePlansGroup;
    this.secondProduction = secondProduction;
    this.thirdProduction = thirdProduction;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the outer root, not profileCardLayout.
    return rootView;
  }

  @NonNull
  public static ProfileBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be reported by name.
    int id;
    missingId: {
      id = R.id.firstProduction;
      // Twelve lookups run in this order. If, for example, profileCardLayout is missing, the five
      // checks before it pass, id is left as R.id.profileCardLayout, and the six after it never
      // run.
      PurchasePlanView firstProduction = ViewBindings.findChildViewById(rootView, id);
      if (firstProduction == null) {
        break missingId;
      }

      id = R.id.forthProduction;
      PurchasePlanView forthProduction = ViewBindings.findChildViewById(rootView, id);
      if (forthProduction == null) {
        break missingId;
      }

      id = R.id.profileBottomGuideline;
      Guideline profileBottomGuideline = ViewBindings.findChildViewById(rootView, id);
      if (profileBottomGuideline == null) {
        break missingId;
      }

      id = R.id.profileCardEmailText;
      AppCompatTextView profileCardEmailText = ViewBindings.findChildViewById(rootView, id);
      if (profileCardEmailText == null) {
        break missingId;
      }

      id = R.id.profileCardExpiredTitle;
      AppCompatTextView profileCardExpiredTitle = ViewBindings.findChildViewById(rootView, id);
      if (profileCardExpiredTitle == null) {
        break missingId;
      }

      id = R.id.profileCardLayout;
      ConstraintLayout profileCardLayout = ViewBindings.findChildViewById(rootView, id);
      if (profileCardLayout == null) {
        break missingId;
      }

      id = R.id.profileEndGuideline;
      Guideline profileEndGuideline = ViewBindings.findChildViewById(rootView, id);
      if (profileEndGuideline == null) {
        break missingId;
      }

      id = R.id.profileStartGuideline;
      Guideline profileStartGuideline = ViewBindings.findChildViewById(rootView, id);
      if (profileStartGuideline == null) {
        break missingId;
      }

      id = R.id.profileTopGuideline;
      Guideline profileTopGuideline = ViewBindings.findChildViewById(rootView, id);
      if (profileTopGuideline == null) {
        break missingId;
      }

      id = R.id.purchasePlansGroup;
      Group purchasePlansGroup = ViewBindings.findChildViewById(rootView, id);
      if (purchasePlansGroup == null) {
        break missingId;
      }

      id = R.id.secondProduction;
      PurchasePlanView secondProduction = ViewBindings.findChildViewById(rootView, id);
      if (secondProduction == null) {
        break missingId;
      }

      id = R.id.thirdProduction;
      PurchasePlanView thirdProduction = ViewBindings.findChildViewById(rootView, id);
      if (thirdProduction == null) {
        break missingId;
      }

      // Arguments must follow the constructor's parameter order. The four PurchasePlanView and the
      // four Guideline arguments share types, so swapping two of them would still compile.
      return new ProfileBinding((ConstraintLayout) rootView, firstProduction, forthProduction,
          profileBottomGuideline, profileCardEmailText, profileCardExpiredTitle, profileCardLayout,
          profileEndGuideline, profileStartGuideline, profileTopGuideline, purchasePlansGroup,
          secondProduction, thirdProduction);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
