/*
 * ButterKnife binding for ThumbnailsAdapter.MyViewHolder: the constructor finds the thumbnail and
 * filter_name views under source and assigns them to the holder, and unbind sets both fields back
 * to null.
 */
package com.ralrodor.screen.shot.capture.filters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import com.ralrodor.screen.shot.capture.R;

public class ThumbnailsAdapter$MyViewHolder_ViewBinding implements Unbinder {
  private ThumbnailsAdapter.MyViewHolder target;

  public ThumbnailsAdapter$MyViewHolder_ViewBinding(ThumbnailsAdapter.MyViewHolder target,
      View source) {
    this.target = target;

    target.thumbnail = butterknife.a.a_2.b(source, R.id.thumbnail, "field 'thumbnail'", ImageView.class);
    target.filterName = butterknife.a.a_2.b(source, R.id.filter_name, "field 'filterName'", TextView.class);
  }

  @Override
  public void unbind() {
    ThumbnailsAdapter.MyViewHolder target = this.target;
    // Once cleared, the binding cannot be reused; any later unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.thumbnail = null;
    target.filterName = null;
  }
}
