/*
 * Owns a single indeterminate spinner and moves it between containers: show adds it centred in the
 * target view's parent, and hide detaches it from wherever it sits.
 */
package it.qbit.televideo;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/** An indeterminate spinner laid over the centre of a view, in that view's own container. */
public class LoadingIndicator {
  private final ProgressBar spinner;

  public LoadingIndicator(Context context) {
    spinner = new ProgressBar(context);
    spinner.setIndeterminate(true);
  }

  public void show(View view) {
    // Detaching first makes show repeatable, because addView throws for a child that still has a
    // parent.
    hide();
    ViewGroup container = (ViewGroup) view.getParent();
    if (container != null)
      container.addView(spinner, new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
  }

  public void hide() {
    ViewGroup container = (ViewGroup) spinner.getParent();
    if (container != null)
      container.removeView(spinner);
  }
}
