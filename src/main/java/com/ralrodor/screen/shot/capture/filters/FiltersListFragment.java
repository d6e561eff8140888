/*
 * Shows a horizontal strip of filter thumbnails and passes the filter the user picks on to a
 * FilterListener. The inflating method a binds recyclerView through ButterKnife and builds a
 * ThumbnailsAdapter over filterList. It then starts a FilterRunnable on a new thread with a null
 * source bitmap. Selections come back through onFilterSelected, and setListener decides where they
 * go.
 */
package com.ralrodor.screen.shot.capture.filters;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.h;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.ralrodor.screen.shot.capture.R;
import com.ralrodor.screen.shot.capture.activities.CaptureImageEditActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FiltersListFragment extends h implements ThumbnailsAdapter.FilterSelectionListener {
    RecyclerView recyclerView;
    ThumbnailsAdapter adapter;
    /**
     * The adapter keeps this same list object, so items added to it show up once the adapter is
     * notified.
     */
    List<b.c.a.b.a_2> filterList = new ArrayList<>();

    /**
     * May be null; onFilterSelected then ignores the selection.
     */
    FilterListener listener;

    @Override
    public void O() {
        super.O();
    }

    @Override
    public void R() {
        super.R();
    }

    @Override
    public void S() {
        super.S();
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_filters_list, container, false);

        // Must come before recyclerView is used below, because the binding is what assigns that
        // field.
        ButterKnife.bind(this, view);

        adapter = new ThumbnailsAdapter(f(), filterList, this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(f(), RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, y().getDisplayMetrics());
        recyclerView.setAdapter(adapter);
        startFilterTask((CaptureImageEditActivity) f(), null);
        return view;
    }

    /**
     * Each call starts a new thread and hands src on unchanged; the inflating method passes null.
     */
    public void startFilterTask(final CaptureImageEditActivity activity, Bitmap src) {
        new Thread(new FilterRunnable(this, activity, src)).start();
    }

    public void setListener(FilterListener listener) {
        this.listener = listener;
    }

    /**
     * An IOException from onFilterApplied is printed and swallowed. The adapter still moves its
     * highlight to the tapped item.
     */
    @Override
    public void onFilterSelected(com.zomato.photofilters.imageprocessors.a_2 filter) {
        if (listener != null) {
            try {
                listener.onFilterApplied(filter);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
    }

    public interface FilterListener {
        void onFilterApplied(com.zomato.photofilters.imageprocessors.a_2 filter) throws IOException;
    }

}
