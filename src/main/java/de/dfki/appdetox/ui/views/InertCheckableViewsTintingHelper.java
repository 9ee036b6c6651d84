/*
 * Tints the button image of check boxes and radio buttons on API levels below 21. Each public
 * method picks the checked and unchecked image pair for its widget type and hands both to one
 * shared helper. The helper chooses one image from the widget's checked state at the moment of the
 * call.
 */
package de.dfki.appdetox.ui.views;

import android.os.Build;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import de.dfki.appdetox.R;
import de.dfki.appdetox.ui.TintingBitmapDrawable;
import de.dfki.appdetox.utils.AppDetoxApplication;

public class InertCheckableViewsTintingHelper {
  public static void setTintCheckBox(CheckBox cb) {
    setTintBackgroundDrawable(cb, R.drawable.abc_btn_check_to_on_mtrl_015,
        R.drawable.abc_btn_check_to_on_mtrl_000);
  }

  public static void setTintRadioButton(RadioButton rb) {
    setTintBackgroundDrawable(rb, R.drawable.abc_btn_radio_to_on_mtrl_015,
        R.drawable.abc_btn_radio_to_on_mtrl_000);
  }

  private static void setTintBackgroundDrawable(CompoundButton btn,
      int drawableResourceCheckedId, int drawableResourceNormalId) {
    // On API 21 and above nothing is set, and the widget keeps its default button image.
    if (Build.VERSION.SDK_INT < 21) {
      // Checked widgets get the checked image in the accent colour; unchecked ones get the normal
      // image in black_54.
      if (btn.isChecked()) {
        btn.setButtonDrawable(TintingBitmapDrawable.createFromColorResource(
            AppDetoxApplication.getStaticResources(),
            drawableResourceCheckedId,
            R.color.appdetox_accent));
      } else {
        btn.setButtonDrawable(TintingBitmapDrawable.createFromColorResource(
            AppDetoxApplication.getStaticResources(),
            drawableResourceNormalId,
            R.color.black_54));
      }
    }
  }
}
