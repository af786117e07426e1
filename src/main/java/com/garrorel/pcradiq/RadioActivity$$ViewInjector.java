/*
 * Binds the view with id ivImage from the given source into the activity's ivImage field and sets
 * it back to null on reset; inject fails through the finder when that view is missing.
 */
package com.garrorel.pcradiq;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

public class RadioActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.garrorel.pcradiq.RadioActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.ivImage, "field 'ivImage'");
    target.ivImage = (ImageView) view;
  }

  public static void reset(com.garrorel.pcradiq.RadioActivity target) {
    target.ivImage = null;
  }
}
