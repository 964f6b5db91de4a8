/*
 * Exposes the settings layout's auto-start switch and five action buttons (diagnosis, feedback,
 * logout, privacy and upgrade) as final fields that bind finds from an inflated root. bind walks
 * the six ids in order, stops at the first that returns null, and throws a NullPointerException
 * with its resource name. A returned binding therefore holds all six views.
 */
package ui.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirorix.malus.tv.R;

public final class SettingBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Declared as SwitchCompat, not AppCompatButton, despite its name, and the lookup in bind must
   * match that type.
   */
  @NonNull
  public final SwitchCompat settingAutoStartButton;

  @NonNull
  public final AppCompatButton settingDiagnosisButton;

  @NonNull
  public final AppCompatButton settingFeedbackButton;

  @NonNull
  public final AppCompatButton settingLogoutButton;

  @NonNull
  public final AppCompatButton settingPrivacyButton;

  @NonNull
  public final AppCompatButton settingUpgradeButton;

  private SettingBinding(@NonNull ConstraintLayout rootView,
      @NonNull SwitchCompat settingAutoStartButton,
      @NonNull AppCompatButton settingDiagnosisButton,
      @NonNull AppCompatButton settingFeedbackButton,
      @NonNull AppCompatButton settingLogoutButton,
      @NonNull AppCompatButton settingPrivacyButton,
      @NonNull AppCompatButton settingUpgradeButton) {
    this.rootView = rootView;
    this.settingAutoStartButton = settingAutoStartButton;
    this.settingDiagnosisButton = settingDiagnosisButton;
    this.settingFeedbackButton = settingFeedbackButton;
    this.settingLogoutButton = settingLogoutButton;
    this.settingPrivacyButton = settingPrivacyButton;
    this.settingUpgradeButton = settingUpgradeButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be reported by name.
    int id;
    missingId: {
      id = R.id.settingAutoStartButton;
      // The declared type drives the unchecked cast of findChildViewById's generic return. A view
      // with this id but of a different class throws ClassCastException at this assignment instead
      // of yielding null.
      SwitchCompat settingAutoStartButton = ViewBindings.findChildViewById(rootView, id);
      if (settingAutoStartButton == null) {
        break missingId;
      }

      id = R.id.settingDiagnosisButton;
      AppCompatButton settingDiagnosisButton = ViewBindings.findChildViewById(rootView, id);
      if (settingDiagnosisButton == null) {
        break missingId;
      }

      id = R.id.settingFeedbackButton;
      AppCompatButton settingFeedbackButton = ViewBindings.findChildViewById(rootView, id);
      if (settingFeedbackButton == null) {
        break missingId;
      }

      id = R.id.settingLogoutButton;
      AppCompatButton settingLogoutButton = ViewBindings.findChildViewById(rootView, id);
      if (settingLogoutButton == null) {
        break missingId;
      }

      id = R.id.settingPrivacyButton;
      AppCompatButton settingPrivacyButton = ViewBindings.findChildViewById(rootView, id);
      if (settingPrivacyButton == null) {
        break missingId;
      }

      id = R.id.settingUpgradeButton;
      AppCompatButton settingUpgradeButton = ViewBindings.findChildViewById(rootView, id);
      if (settingUpgradeButton == null) {
        break missingId;
      }

      // Five of these arguments are AppCompatButton, so their order must match the constructor's
      // parameter list exactly; a swap would still compile.
      return new SettingBinding((ConstraintLayout) rootView, settingAutoStartButton,
          settingDiagnosisButton, settingFeedbackButton, settingLogoutButton, settingPrivacyButton,
          settingUpgradeButton);
    }
    // id holds whichever assignment ran last before the break. If settingLogoutButton is missing,
    // id is R.id.settingLogoutButton and the privacy and upgrade lookups never run.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
