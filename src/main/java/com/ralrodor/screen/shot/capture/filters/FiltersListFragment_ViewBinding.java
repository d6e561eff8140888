/*
 * ButterKnife binding for FiltersListFragment: the constructor finds the recycler_view view under
 * source and assigns it to recyclerView, and unbind clears it.
 */
package com.ralrodor.screen.shot.capture.filters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.ralrodor.screen.shot.capture.R;

public class FiltersListFragment_ViewBinding implements Unbinder {
  private FiltersListFragment target;

  public FiltersListFragment_ViewBinding(FiltersListFragment target, View source) {
    this.target = target;

    target.recyclerView = butterknife.a.a_2.b(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    FiltersListFragment target = this.target;
    // A second unbind throws, because the first set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
  }
}
