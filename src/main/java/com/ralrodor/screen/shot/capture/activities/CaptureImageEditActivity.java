/*
 * Hosts the editor for one captured image: it loads the picture named by the "media_object" extra,
 * offers preset filters, brightness, contrast, saturation and hue sliders, aspect-ratio cropping
 * and freehand drawing, then saves through MediaStoreHelper and opens MyShareActivity. A one-shot
 * layout listener in onCreate sizes the image container and starts a background decode whose
 * mutable copy, originalBitmap, feeds every filter run. Crop and brush results replace both the
 * shown image and originalBitmap, so later filters start from the edited picture. onStart binds
 * the bubble service and onStop unbinds it; saving, and leaving through back, stop its bubble.
 */
package com.ralrodor.screen.shot.capture.activities;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.capture.MediaStoreHelper;

import base.BaseActivity;

import com.ralrodor.screen.shot.capture.AllImageView;
import com.ralrodor.screen.shot.capture.AppConfig;
import com.ralrodor.screen.shot.capture.ColorPickerSeekBar;
import com.ralrodor.screen.shot.capture.R;
import com.ralrodor.screen.shot.capture.TwoLineSeekBar;
import com.ralrodor.screen.shot.capture.crop_image.CropImageOptions;
import com.ralrodor.screen.shot.capture.crop_image.CropImageView;
import com.ralrodor.screen.shot.capture.media.Media;
import com.ralrodor.screen.shot.capture.services.ScreenCaptureBubbleService;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import filters.FilterManager;
import filters.FilterItem;
import filters.FilterSnapHelper;

import effects.FilterEffect.Type;

import bitmaps.BitmapLoader;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import ui.adapter.AspectRatioAdapter;

/**
 * Serves as its own listener for crop-view image loads, crop results and filter taps; onStart
 * registers it with cropImageView, onStop removes it, and loadFilters hands it to FilterManager
 * via filterListenerWeakReference.get().
 */
public class CaptureImageEditActivity extends BaseActivity implements CropImageView.OnSetImageUriCompleteListener, FilterManager.FilterListener, CropImageView.OnCropImageCompleteListener {

    private ImageView cancelImage;

    private ConstraintLayout mainPage, applyLayout, brushOptionsLayout, editLinearLayout;

    /**
     * midLayout is the image container sized from the picture's aspect ratio in the layout
     * listener, onCropImageComplete and showEffects, and is what startCropImage snapshots;
     * brushLayout holds the DrawingView only while brush mode is open.
     */
    private RelativeLayout mainLayout, brushLayout, filtersLayout, cropLayout, midLayout;

    public TextView undoButton, redoButton, clearButton;

    private ColorPickerSeekBar brushColorPicker;

    private SeekBar brushSizeSeekBar, brushOpacitySeekBar;

    private Animation slideUpAnimation, slideDownAnimation;

    private int screenWidth, screenHeight;

    /**
     * Within this class only undo and redo move entries between these lists, each time taking the
     * last element of one and appending it to the other, so both behave as stacks.
     */
    public ArrayList<StrokePath> undoStack = new ArrayList<>(), redoStack = new ArrayList<>();

    /**
     * Seeds the size seek bar each time brush mode opens; BrushSizeListener keeps every value it
     * writes at 1 or more.
     */
    public int brushSize = 10;

    /**
     * Starts at 0xFF (255) and seeds the opacity seek bar's progress in enterBrushMode;
     * BrushOpacityListener overwrites it as the bar moves.
     */
    public int brushOpacity = 0xFF;

    /**
     * Set true by enterBrushMode and cleared in applyEdits when brush strokes are merged into the
     * picture.
     */
    private boolean isDrawMode = false;

    /**
     * Replaced by BrushColorListener whenever the color picker moves.
     */
    public int brushColor = 0xFFE91717;

    /**
     * Height given to every new DrawingView, computed once in the layout listener as screen height
     * minus the brush options bar and the size seek bar; for example 2340 - 220 - 120 = 2000, so
     * views are screenWidth by 2000 pixels.
     */
    private int drawAreaHeight;

    /**
     * Set from bindService's result in onStart and cleared in onStop after unbinding. It guards
     * unbindService, so only a binding that was made is released.
     */
    private boolean serviceBound;

    /**
     * progressBar covers the initial decode and each filter run; cropProgressBar shows while the
     * crop view loads its picture and is hidden again by showCropView.
     */
    private ProgressBar progressBar, cropProgressBar;

    /**
     * mainLayoutParams and imageLayoutParams describe the normal layout and are restored when the
     * filter panel closes; effectsLayoutParams and effectsImageLayoutParams are applied by
     * showEffects while the panel is open.
     */
    private RelativeLayout.LayoutParams mainLayoutParams, effectsLayoutParams, imageLayoutParams, effectsImageLayoutParams;

    private RecyclerView filtersRecycler;

    /**
     * Null until onServiceConnected runs; applyEdits and onBackPressed call stopBubble on it.
     */
    private ScreenCaptureBubbleService bubbleService;

    /**
     * Package-private so BrushSizeListener can invalidate it; undo and redo swap in a new instance
     * each time rather than reusing this one.
     */
    DrawingView drawView;

    private TextView brushColorButton, brushSizeButton, brushOpacityButton;

    private View editBar, filtersBar;

    private AllImageView imageView;

    private TwoLineSeekBar brightnessSeekBar, contrastSeekBar, saturationSeekBar, hueSeekBar;

    /**
     * imageWidth and imageHeight hold the current picture's size for showEffects; decodedWidth and
     * decodedHeight are the outputs of readImageBounds and are copied into the first pair right
     * after each call.
     */
    private float imageWidth, imageHeight, decodedWidth, decodedHeight;

    private Media media;

    private DisplayMetrics displayMetrics;

    private int paddingPx;

    /**
     * Both weak references point at this activity and are cleared in onDestroy; code such as
     * loadFilters, undo, redo and saveCropBitmap passes this activity on through get().
     */
    private WeakReference<CaptureImageEditActivity> activityWeakReference;

    /**
     * sourceUri comes from the "media_object" extra and is the decode source; savedUri is what
     * MediaStoreHelper returns when the edit is saved.
     */
    private Uri sourceUri, savedUri;

    private CropImageView cropImageView;

    private FilterManager filterAdapter;

    private CropImageOptions cropImageOptions;

    private WeakReference<FilterManager.FilterListener> filterListenerWeakReference;

    /**
     * Mutable copy of the shown picture and the input of every applyFilter run; replaced after the
     * first decode, after a crop and after brush strokes are applied.
     */
    private Bitmap originalBitmap;

    private TextView contrastValue, brightnessValue, saturationValue, hueValue;

    private AspectRatioAdapter cropAdapter;

    /**
     * File uri of the snapshot written by startCropImage; getCropSourceUri falls back to it when
     * the crop options carry no output uri.
     */
    private Uri cropSourceUri;

    /**
     * Holds the subscriptions of the filter-list load and the bitmap decode.
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * Casts the binder to ScreenCaptureBubbleService.LocalBinder; a binder of any other type
     * throws ClassCastException, which is caught and leaves bubbleService null.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            try {
                ScreenCaptureBubbleService.LocalBinder localBinder = (ScreenCaptureBubbleService.LocalBinder) iBinder;
                bubbleService = localBinder.getService();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    /**
     * Cancel the cropping view.
     *
     * @param view v
     */
    private void cancelCrop(View view) {
        // Puts the crop view back to a free ratio and the ratio list back to position 0, which
        // setCropRatio also treats as unfixed; the crop branch of onBackPressed runs the same
        // steps.
        try {
            cropImageView.setFixedAspectRatio(false);
            cropLayout.setVisibility(RelativeLayout.GONE);
            cropAdapter.selectedPosition = 0;
            cropAdapter.notifyDataSetChanged();
            cropImageView.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showCropView() {
        try {
            cropImageView.setVisibility(View.VISIBLE);
            cropProgressBar.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Its parameters match the crop view's image-load callback so startCropImage can pass it as a
     * method reference; the crop view is revealed 500 ms after the load reports, whatever the
     * error argument holds.
     */
    private void scheduleShowCropView(CropImageView cropImageView, Uri uri, Exception e) {
        // Delay in milliseconds
        final int delay = 500;
        // A no-argument Handler posts to the looper of the thread that creates it.
        new Handler().postDelayed(this::showCropView, delay);
    }

    /**
     * Start the cropping view.
     *
     * @param view v
     */
    private void startCropImage(View view) {
        // Snapshots the image container as drawn, writes it to a temporary JPEG and loads that
        // file into the crop view, so the crop starts from what the container shows rather than
        // from originalBitmap. If the snapshot or the write fails, path stays null and
        // cropSourceUri keeps its previous value, which is null on first use.
        try {
            Bitmap copy_image = captureView(midLayout);
            String path = null;
            if (copy_image != null) {
                // Save the bitmap to a file
                path = saveCropBitmap(copy_image);
            }
            // Closing the filter panel here does not restore mainLayoutParams or
            // imageLayoutParams, unlike saveFilterEdit.
            if (filtersLayout.getVisibility() == View.VISIBLE) {
                filtersLayout.setVisibility(View.GONE);
            }
            if (path != null) {
                // Accessing the image from the saved URI
                cropSourceUri = Uri.fromFile(new File(path));
            }
            cropImageView.setImageUriAsync(cropSourceUri);
            // The progress bar stands in while the picture loads; scheduleShowCropView later hides
            // it and reveals the crop view.
            cropProgressBar.setVisibility(View.VISIBLE);
            cropImageView.setOnSetImageUriCompleteListener(this::scheduleShowCropView);
            cropLayout.setVisibility(RelativeLayout.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Display brush color picker to choose color.
     *
     * @param view v
     */
    private void toggleColorPicker(View view) {
        // Keeps at most one of the three brush panels open: the other two slide down first, then
        // the color picker toggles. A panel counts as open unless it is GONE, so an INVISIBLE
        // picker would be slid down rather than up.
        try {
            if (brushOpacitySeekBar.getVisibility() == View.VISIBLE) {
                brushOpacitySeekBar.startAnimation(slideDownAnimation);
                brushOpacitySeekBar.setVisibility(View.GONE);
            }
            if (brushSizeSeekBar.getVisibility() == View.VISIBLE) {
                brushSizeSeekBar.startAnimation(slideDownAnimation);
                brushSizeSeekBar.setVisibility(View.GONE);
            }
            if (brushColorPicker.getVisibility() == View.GONE) {
                brushColorPicker.startAnimation(slideUpAnimation);
                brushColorPicker.setVisibility(View.VISIBLE);
            } else {
                brushColorPicker.startAnimation(slideDownAnimation);
                brushColorPicker.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Display size control for brush.
     *
     * @param view v
     */
    private void toggleBrushSize(View view) {
        // Same pattern as toggleColorPicker, with the size bar as the one that toggles.
        try {
            if (brushOpacitySeekBar.getVisibility() == View.VISIBLE) {
                brushOpacitySeekBar.startAnimation(slideDownAnimation);
                brushOpacitySeekBar.setVisibility(View.GONE);
            }
            if (brushColorPicker.getVisibility() == View.VISIBLE) {
                brushColorPicker.startAnimation(slideDownAnimation);
                brushColorPicker.setVisibility(View.GONE);
            }
            if (brushSizeSeekBar.getVisibility() == View.GONE) {
                brushSizeSeekBar.startAnimation(slideUpAnimation);
                brushSizeSeekBar.setVisibility(View.VISIBLE);
            } else {
                brushSizeSeekBar.startAnimation(slideDownAnimation);
                brushSizeSeekBar.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callback for MediaScannerConnection.scanFile in saveCropBitmap; it only logs the scanned
     * path and the uri the scanner reports.
     */
    private static void logScanResult(final String path, final Uri uri) {
        Log.i("ExternalStorage", "Scanned " + path + ":");
        Log.i("ExternalStorage", "-> uri=" + uri);
    }

    /**
     * Load all the filters present for image editing.
     */
    private String loadFilters() {
        // Runs on a computation thread as the map step of loadFilterList and builds the adapter
        // with 21 items: Normal at position 0, then Filter1 to Filter20 at positions 1 to 20. That
        // order must match applyFilterType, which turns a position back into a type. The empty
        // string returned only feeds the observable chain.
        try {
            filterAdapter = new FilterManager(activityWeakReference.get());
            filterAdapter.setFilterListener(filterListenerWeakReference.get());
            filterAdapter.addFilter(new FilterItem(Type.Normal, R.drawable.normal_filter));
            filterAdapter.addFilter(new FilterItem(Type.Filter1, R.drawable.filter1));
            filterAdapter.addFilter(new FilterItem(Type.Filter2, R.drawable.filter2));
            filterAdapter.addFilter(new FilterItem(Type.Filter3, R.drawable.filter3));
            filterAdapter.addFilter(new FilterItem(Type.Filter4, R.drawable.filter4));
            filterAdapter.addFilter(new FilterItem(Type.Filter5, R.drawable.filter5));
            filterAdapter.addFilter(new FilterItem(Type.Filter6, R.drawable.filter6));
            filterAdapter.addFilter(new FilterItem(Type.Filter7, R.drawable.filter7));
            filterAdapter.addFilter(new FilterItem(Type.Filter8, R.drawable.filter8));
            filterAdapter.addFilter(new FilterItem(Type.Filter9, R.drawable.filter9));
            filterAdapter.addFilter(new FilterItem(Type.Filter10, R.drawable.filter10));
            filterAdapter.addFilter(new FilterItem(Type.Filter11, R.drawable.filter11));
            filterAdapter.addFilter(new FilterItem(Type.Filter12, R.drawable.filter12));
            filterAdapter.addFilter(new FilterItem(Type.Filter13, R.drawable.filter13));
            filterAdapter.addFilter(new FilterItem(Type.Filter14, R.drawable.filter14));
            filterAdapter.addFilter(new FilterItem(Type.Filter15, R.drawable.filter15));
            filterAdapter.addFilter(new FilterItem(Type.Filter16, R.drawable.filter16));
            filterAdapter.addFilter(new FilterItem(Type.Filter17, R.drawable.filter17));
            filterAdapter.addFilter(new FilterItem(Type.Filter18, R.drawable.filter18));
            filterAdapter.addFilter(new FilterItem(Type.Filter19, R.drawable.filter19));
            filterAdapter.addFilter(new FilterItem(Type.Filter20, R.drawable.filter20));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private void loadFilterList() {
        try {
            // Starts a single-item chain so loadFilters runs on a computation thread and the
            // result arrives on the main thread; only onComplete acts, attaching the adapter and a
            // snap helper to the filter list. Because loadFilters catches its own exceptions, the
            // chain completes with whatever filterAdapter holds, possibly null.
            compositeDisposable.add(createStringObservable()
                    .map(this::loadFilterNames)
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new DisposableObserver<String>() {
                        @Override
                        public void onError(Throwable e) {
                        }

                        @Override
                        protected void onStart() {
                            super.onStart();
                        }

                        @Override
                        public void onNext(String s) {

                        }

                        @Override
                        public void onComplete() {
                            try {
                                try {
                                    // SnapHelper.attachToRecyclerView throws IllegalStateException
                                    // when the list already has a fling listener, which this inner
                                    // catch absorbs.
                                    filtersRecycler.setAdapter(filterAdapter);
                                    final FilterSnapHelper snapHelper = new FilterSnapHelper();
                                    snapHelper.attachToRecyclerView(filtersRecycler);
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Select the filter effect
     */
    private void applyFilterType(final AllImageView allImageView, int position) {
        // Maps a filter-list position to the same type loadFilters placed there and sets it on the
        // view without reprocessing any bitmap; positions outside 0 to 20 match no case and change
        // nothing. applyFilter's error path uses it to restore the previous filter.
        try {
            switch (position) {
                case 0:
                    try {
                        allImageView.setType(Type.Normal);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 1:
                    try {
                        allImageView.setType(Type.Filter1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    try {
                        allImageView.setType(Type.Filter2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 3:
                    try {
                        allImageView.setType(Type.Filter3);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 4:
                    try {
                        allImageView.setType(Type.Filter4);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 5:
                    try {
                        allImageView.setType(Type.Filter5);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 6:
                    try {
                        allImageView.setType(Type.Filter6);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 7:
                    try {
                        allImageView.setType(Type.Filter7);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 8:
                    try {
                        allImageView.setType(Type.Filter8);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 9:
                    try {
                        allImageView.setType(Type.Filter9);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 10:
                    try {
                        allImageView.setType(Type.Filter10);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 11:
                    try {
                        allImageView.setType(Type.Filter11);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 12:
                    try {
                        allImageView.setType(Type.Filter12);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 13:
                    try {
                        allImageView.setType(Type.Filter13);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 14:
                    try {
                        allImageView.setType(Type.Filter14);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 15:
                    try {
                        allImageView.setType(Type.Filter15);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 16:
                    try {
                        allImageView.setType(Type.Filter16);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 17:
                    try {
                        allImageView.setType(Type.Filter17);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 18:
                    try {
                        allImageView.setType(Type.Filter18);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 19:
                    try {
                        allImageView.setType(Type.Filter19);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 20:
                    try {
                        allImageView.setType(Type.Filter20);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Apply the selected filter effect
     */
    private void applyFilter(Type type) {
        // Does nothing until originalBitmap exists, so filter taps before the first decode
        // finishes are ignored. Each run is given originalBitmap, not the picture currently on
        // screen.
        try {
            if (originalBitmap != null) {
                imageView.process(originalBitmap, type, new Observer<String>() {
                    @Override
                    public void onSubscribe(final Disposable disposable) {
                        // On subscription all four sliders and the matching image adjustments go
                        // back to their defaults, brightness 0.1 and the rest 0, before the filter
                        // result arrives.
                        try {
                            progressBar.setVisibility(View.VISIBLE);
                            brightnessSeekBar.setValue(0.1f);
                            imageView.setBright(0.1f);
                            contrastSeekBar.setValue(0.0f);
                            imageView.setContrast(0.0f);
                            saturationSeekBar.setValue(0.0f);
                            imageView.setSaturation(0.0f);
                            hueSeekBar.setValue(0.0f);
                            imageView.setHue(0.0f);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onNext(final String s) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        try {
                            progressBar.setVisibility(View.GONE);
                            // Rolls the list back to the adapter's last position and redraws both
                            // rows, then sets that filter's type on the view; with
                            // getSelectedPosition 3 and getLastPosition 1, position 1 is
                            // reselected and rows 3 and 1 are redrawn.
                            final int recent = filterAdapter.getSelectedPosition();
                            final int prev = filterAdapter.getLastPosition();
                            filterAdapter.setSelectedPosition(prev);
                            filterAdapter.notifyItemChanged(recent);
                            filterAdapter.notifyItemChanged(prev);
                            applyFilterType(imageView, prev);
                            // onError receives any Throwable, so the low-memory message covers
                            // both OutOfMemoryError, which is an Error rather than an Exception,
                            // and NullPointerException; every other failure gets the generic
                            // message.
                            if (e instanceof NullPointerException || e instanceof OutOfMemoryError) {
                                Toast.makeText(getApplicationContext(), "Less memory to process. Please try after some time", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getApplicationContext(), "Undetermined operation", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }

                    @Override
                    public void onComplete() {
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes only the header: with inJustDecodeBounds set, BitmapFactory fills outWidth and
     * outHeight without allocating pixels. Results go to decodedWidth and decodedHeight; if
     * opening or decoding throws, both keep their previous values.
     */
    private void readImageBounds(final Uri source) {
        try {
            final BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            opts.inJustDecodeBounds = true;
            final ParcelFileDescriptor parcelFileDescriptor = getApplicationContext().getContentResolver().openFileDescriptor(source, "r");
            final FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            final Rect r = new Rect();
            BitmapFactory.decodeFileDescriptor(fileDescriptor, r, opts);
            decodedWidth = opts.outWidth;
            decodedHeight = opts.outHeight;
            parcelFileDescriptor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Emits one empty string that only starts the background chains; neither map step reads it.
     */
    private Observable<String> createStringObservable() {
        return Observable.just("");
    }

    /**
     * Ignores its argument and decodes sourceUri; runs on a computation thread inside
     * loadEditBitmap.
     */
    private Bitmap decodeSourceBitmap(final String s) {
        return BitmapLoader.load(getApplicationContext(), sourceUri);
    }

    /**
     * Decodes sourceUri off the main thread and shows it on the main thread. RxJava 2 does not
     * allow a map step to return null, so a null from BitmapLoader.load reaches onError, which
     * only hides the progress bar and leaves midLayout as it was.
     */
    private void loadEditBitmap() {
        try {
            compositeDisposable.add(createStringObservable()
                    .map(this::decodeSourceBitmap)
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new DisposableObserver<Bitmap>() {

                        @Override
                        public void onError(Throwable e) {
                            progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        protected void onStart() {
                            try {
                                progressBar.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            super.onStart();
                        }

                        @Override
                        public void onNext(Bitmap bitmap) {
                            try {
                                progressBar.setVisibility(View.GONE);
                                imageView.setInterfaceContext(activityWeakReference.get());
                                // originalBitmap gets its own mutable copy while the decoded
                                // bitmap itself is displayed, so filter runs read a bitmap
                                // separate from the one on screen.
                                originalBitmap = bitmap.copy(bitmap.getConfig(), true);
                                imageView.clearColorFilter();
                                imageView.setImageBitmap(bitmap);
                                midLayout.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onComplete() {

                        }
                    }));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives loadFilters the signature a map step needs.
     */
    private String loadFilterNames(String s) {
        return loadFilters();
    }

    /**
     * Show the filter list.
     */
    private void showFiltersBar(View view) {
        // Switches the filter panel to its preset list; showEditBar does the reverse to show the
        // adjustment sliders.
        try {
            editBar.setVisibility(View.GONE);
            filtersBar.setVisibility(View.VISIBLE);
            editLinearLayout.setVisibility(View.GONE);
            filtersRecycler.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Show the adjustment controls.
     */
    private void showEditBar(View view) {
        try {
            filtersBar.setVisibility(View.GONE);
            editBar.setVisibility(View.VISIBLE);
            editLinearLayout.setVisibility(View.VISIBLE);
            filtersRecycler.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Display opacity control for brush.
     */
    private void toggleBrushOpacity(View view) {
        // Same pattern as toggleColorPicker, with the opacity bar as the one that toggles.
        try {
            if (brushSizeSeekBar.getVisibility() == View.VISIBLE) {
                brushSizeSeekBar.startAnimation(slideDownAnimation);
                brushSizeSeekBar.setVisibility(View.GONE);
            }
            if (brushColorPicker.getVisibility() == View.VISIBLE) {
                brushColorPicker.startAnimation(slideDownAnimation);
                brushColorPicker.setVisibility(View.GONE);
            }
            if (brushOpacitySeekBar.getVisibility() == View.GONE) {
                brushOpacitySeekBar.startAnimation(slideUpAnimation);
                brushOpacitySeekBar.setVisibility(View.VISIBLE);
            } else {
                brushOpacitySeekBar.startAnimation(slideDownAnimation);
                brushOpacitySeekBar.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reset the brush details and its function.
     *
     * @param view view
     */
    private void onClearBrushClick(View view) {
        // Wired to the clear button in enterBrushMode.
        try {
            resetBrush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Do undo operation for edit.
     *
     * @param view v
     */
    private void undo(View view) {
        // Moves the newest stroke to the redo list and swaps in a new DrawingView of screenWidth
        // by drawAreaHeight. For example, undo with [a, b] and [] gives [a] and [b], and again
        // gives [] and [b, a], which disables undo; redo then takes a back, leaving [a] and [b].
        // Redo is enabled after every undo that finds a stroke; with an empty undo list nothing
        // changes.
        try {
            if (undoStack.size() > 0) {
                brushLayout.removeView(drawView);
                //add the most recent lines to the redo stack
                redoStack.add(undoStack.remove(undoStack.size() - 1));
                //initialize
                drawView = new DrawingView(activityWeakReference.get(), screenWidth, drawAreaHeight);
                brushLayout.addView(drawView);
                brushLayout.invalidate();
                if (undoStack.size() <= 0) {
                    undoButton.setAlpha(0.5f);
                    undoButton.setClickable(false);
                    undoButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.disable_color));
                }
                redoButton.setAlpha(1f);
                redoButton.setClickable(true);
                redoButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.White));
            }
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Do redo operation for edit.
     *
     * @param view v
     */
    private void redo(View view) {
        try {
            // Unlike undo, redo also requires an existing drawView; otherwise it mirrors undo,
            // re-enabling undo and disabling redo once the redo list empties.
            if (redoStack.size() > 0 && drawView != null) {
                //add the most recent lines to the undo stack
                undoStack.add(redoStack.remove(redoStack.size() - 1));
                //remove the drawing view
                brushLayout.removeView(drawView);
                //initialize
                drawView = new DrawingView(activityWeakReference.get(), screenWidth, drawAreaHeight);
                //attach to the layout
                brushLayout.addView(drawView);
                brushLayout.invalidate();
                System.gc();
                //check for empty redo stack
                if (redoStack.size() <= 0) {
                    redoButton.setAlpha(0.5f);
                    redoButton.setClickable(false);
                    redoButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.disable_color));
                }
                undoButton.setAlpha(1f);
                undoButton.setClickable(true);
                undoButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.White));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Do Brush operation for edit.
     */
    private void enterBrushMode() {
        // Runs 300 ms after a paint tap. An existing drawView is reused after clearDrawing, while
        // a missing one is created at screenWidth by drawAreaHeight. All three history buttons
        // start disabled, and every listener is attached afresh on each entry.
        try {
            isDrawMode = true;
            //check for null
            if (drawView == null) {
                //initialize
                drawView = new DrawingView(activityWeakReference.get(), screenWidth, drawAreaHeight);
            }
            //allow for fresh
            drawView.clearDrawing();
            drawView.showCursor = true;
            mainPage.startAnimation(slideDownAnimation);
            mainPage.setVisibility(View.INVISIBLE);
            brushOptionsLayout.startAnimation(slideUpAnimation);
            brushOptionsLayout.setVisibility(View.VISIBLE);
            cancelImage.setVisibility(View.VISIBLE);
            int loc[] = new int[2];
            imageView.getLocationInWindow(loc);
            // addView requires drawView to have no parent; each exit from brush mode (applyEdits,
            // cancelEdits and back) calls brushLayout.removeAllViews, which detaches it.
            brushLayout.addView(drawView);
            undoButton.setAlpha(0.5f);
            undoButton.setClickable(false);
            redoButton.setAlpha(0.5f);
            redoButton.setClickable(false);
            clearButton.setAlpha(0.5f);
            clearButton.setClickable(false);
            undoButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.disable_color));
            redoButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.disable_color));
            clearButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.disable_color));
            brushColorButton.setOnClickListener(this::toggleColorPicker);
            brushColorPicker.setOnColorSeekBarChangeListener(new BrushColorListener(this));
            brushSizeButton.setOnClickListener(this::toggleBrushSize);
            brushOpacityButton.setOnClickListener(this::toggleBrushOpacity);
            clearButton.setOnClickListener(this::onClearBrushClick);
            // Seeding the bars from the stored fields keeps the last size and opacity when brush
            // mode reopens.
            brushSizeSeekBar.setProgress(brushSize);
            brushSizeSeekBar.setOnSeekBarChangeListener(new BrushSizeListener(this));
            brushOpacitySeekBar.setProgress(brushOpacity);
            brushOpacitySeekBar.setOnSeekBarChangeListener(new BrushOpacityListener(this));
            //Set onClick listener for undo button
            undoButton.setOnClickListener(this::undo);
            redoButton.setOnClickListener(this::redo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Open the brush tools.
     *
     * @param view v
     */
    private void onPaintClick(View view) {
        // Hides the filter panel without restoring its layout params, as startCropImage does, and
        // opens brush mode after a 300 ms delay posted to the main looper.
        try {
            if (filtersLayout.getVisibility() == View.VISIBLE) {
                filtersLayout.setVisibility(View.GONE);
            }
            // Delay in milliseconds
            final int delay = 300;
            new Handler().postDelayed(this::enterBrushMode, delay);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the filter panel and puts back the normal layout params; the filtered picture stays
     * in imageView. The filters branch of onBackPressed runs the same steps.
     */
    private void saveFilterEdit(View view) {
        try {
            filtersLayout.startAnimation(slideDownAnimation);
            filtersLayout.setVisibility(RelativeLayout.GONE);
            mainPage.startAnimation(slideUpAnimation);
            mainPage.setVisibility(View.VISIBLE);
            mainLayout.setLayoutParams(mainLayoutParams);
            midLayout.setLayoutParams(imageLayoutParams);
            applyLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Apply and save the changes made to the image.
     */
    private void applyEdits(View view) {
        // Has two modes. With the brush options open it merges the strokes into the picture and
        // returns to the main toolbar without saving; otherwise it saves the shown picture and
        // hands it to the share screen.
        try {
            if (brushOptionsLayout.getVisibility() == View.VISIBLE) {
                // turn off cursor for image saving
                try {
                    Bitmap ret = null;
                    if (drawView != null) {
                        drawView.showCursor = false;
                        Bitmap imageBitmap = captureView(imageView);
                        Bitmap overlayBitmap = captureView(brushLayout);
                        // The result has imageView's size and both captures are aligned at their
                        // top-left corners, so any part of the overlay beyond that size is cut
                        // off; a 1000 x 800 image with a 1080 x 2000 overlay keeps only the
                        // overlay's top-left 1000 x 800. With no drawView, ret stays null, the
                        // view is later given null and originalBitmap keeps its old value.
                        ret = Bitmap.createBitmap(imageView.getWidth(), imageView.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(ret);
                        canvas.drawBitmap(imageBitmap, 0, 0, null);
                        canvas.drawBitmap(overlayBitmap, 0, 0, null);
                    }
                    if (isDrawMode && drawView != null) {
                        isDrawMode = false;
                    }
                    if (brushSizeSeekBar.getVisibility() == View.VISIBLE) {
                        brushSizeSeekBar.startAnimation(slideDownAnimation);
                        brushSizeSeekBar.setVisibility(View.GONE);
                    }
                    if (brushOpacitySeekBar.getVisibility() == View.VISIBLE) {
                        brushOpacitySeekBar.startAnimation(slideDownAnimation);
                        brushOpacitySeekBar.setVisibility(View.GONE);
                    }
                    if (brushColorPicker.getVisibility() == View.VISIBLE) {
                        brushColorPicker.startAnimation(slideDownAnimation);
                        brushColorPicker.setVisibility(View.GONE);
                    }
                    cancelImage.setVisibility(View.INVISIBLE);
                    brushOptionsLayout.startAnimation(slideDownAnimation);
                    brushOptionsLayout.setVisibility(View.INVISIBLE);
                    mainPage.startAnimation(slideUpAnimation);
                    mainPage.setVisibility(View.VISIBLE);
                    brushLayout.removeAllViews();
                    imageView.clearColorFilter();
                    // Showing ret and copying it into originalBitmap makes later filters start
                    // from the picture with the strokes included.
                    imageView.setImageBitmap(ret);
                    if (ret != null)
                        originalBitmap = ret.copy(ret.getConfig(), true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            try {
                // The save path captures imageView as drawn, so whatever the view shows goes into
                // the file; MediaStoreHelper gets sourceUri and the current time, and the same
                // millisecond value names the shared media as that number followed by ".jpg".
                Bitmap result = captureView(imageView);
                final long currentTime = System.currentTimeMillis();
                savedUri = MediaStoreHelper.updateBitmap(getApplicationContext(), result, sourceUri, currentTime);
                Media mediaTemp = new Media();
                if (savedUri != null) {
                    mediaTemp.setUri(savedUri.toString());
                }
                mediaTemp.setName(currentTime + ".jpg");
                Intent intent = new Intent(getApplicationContext(), MyShareActivity.class);
                Bundle args = new Bundle();
                args.putParcelable("media_object", mediaTemp);
                intent.putExtras(args);
                intent.putExtra("isFrom", true);
                // The share screen starts before this activity finishes and before the bubble is
                // stopped; if bubbleService is still null, stopBubble throws and is caught after
                // the other two steps have already run.
                startActivity(intent);
                finish();
                bubbleService.stopBubble();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancel edit for the image. and its functions.
     *
     * @param view v
     */
    private void cancelEdits(View view) {
        // Leaves brush mode without merging the strokes. Only the first open sub-panel, checked in
        // size, opacity, color order, is slid down; removeAllViews detaches drawView but keeps the
        // object and the history lists, and enterBrushMode clears it on the next entry.
        try {
            if (brushSizeSeekBar.getVisibility() == View.VISIBLE) {
                brushSizeSeekBar.startAnimation(slideDownAnimation);
                brushSizeSeekBar.setVisibility(View.GONE);
            } else if (brushOpacitySeekBar.getVisibility() == View.VISIBLE) {
                brushOpacitySeekBar.startAnimation(slideDownAnimation);
                brushOpacitySeekBar.setVisibility(View.GONE);
            } else if (brushColorPicker.getVisibility() == View.VISIBLE) {
                brushColorPicker.startAnimation(slideDownAnimation);
                brushColorPicker.setVisibility(View.GONE);
            }
            mainPage.startAnimation(slideUpAnimation);
            mainPage.setVisibility(View.VISIBLE);
            cancelImage.setVisibility(View.INVISIBLE);
            brushOptionsLayout.startAnimation(slideDownAnimation);
            brushOptionsLayout.setVisibility(View.GONE);
            brushLayout.removeAllViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Show the effects layout for the image.
     */
    private void showEffects(View view) {
        // Fits the picture into the space above the filter panel by the same rule as the layout
        // listener. On a 1080 x 2340 screen with a 600-pixel panel, a 150-pixel apply bar and 45
        // pixels of padding, 1545 pixels remain; a 1080 x 1920 picture (ratio 0.5625) gives width
        // 869, which is within 1080, so the container is 869 x 1545.
        try {
            final DisplayMetrics metrics = displayMetrics;
            final int screenWidth = metrics.widthPixels;
            // The panel is gone until its first opening and so unmeasured: measure it first.
            filtersLayout.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            final int availableHeight = metrics.heightPixels - filtersLayout.getMeasuredHeight() - applyLayout.getMeasuredHeight() - paddingPx;
            // The ratio comes from the size stored at the last bounds read, which after a crop is
            // the cropped picture's.
            final float ratio = imageWidth / imageHeight;
            int maxWidth = (int) (availableHeight * ratio);
            int maxHeight;
            if (maxWidth > screenWidth) {
                maxHeight = (int) (screenWidth / ratio);
                maxWidth = screenWidth;
            } else {
                maxHeight = availableHeight;
            }
            effectsImageLayoutParams = new RelativeLayout.LayoutParams(maxWidth, maxHeight);
            effectsImageLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            mainLayout.setLayoutParams(effectsLayoutParams);
            midLayout.setLayoutParams(effectsImageLayoutParams);
            mainPage.startAnimation(slideDownAnimation);
            mainPage.setVisibility(View.INVISIBLE);
            applyLayout.setVisibility(View.INVISIBLE);
            showFiltersLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set the crop ratio for the selected position.
     */
    private void setCropRatio(View view, int position) {
        // Maps a ratio-list position to the crop view's aspect setting. Position 0 sets 1:1 but
        // leaves it unfixed, so the crop box is free; several positions share a ratio (3 and 15, 4
        // and 12, 6 and 13, 7 and 16), and positions above 17 change nothing.
        try {
            switch (position) {
                case 0:
                    try {
                        cropImageView.setAspectRatio(1, 1);
                        cropImageView.setFixedAspectRatio(false);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                case 1:
                    try {
                        cropImageView.setAspectRatio(1, 1);
                        cropImageView.setFixedAspectRatio(true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                case 2:
                    try {
                        cropImageView.setAspectRatio(4, 5);
                        cropImageView.setFixedAspectRatio(true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                case 3:
                case 15:
                    try {
                        cropImageView.setAspectRatio(9, 16);
                        cropImageView.setFixedAspectRatio(true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                case 4:
                case 12:
                    try {
                        cropImageView.setAspectRatio(4, 3);
                        cropImageView.setFixedAspectRatio(true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                case 5:
                    try {
                        cropImageView.setAspectRatio(90, 39);
                        cropImageView.setFixedAspectRatio(true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                case 6:
                case 13:
                    try {
                        cropImageView.setAspectRatio(2, 3);
                        cropImageView.setFixedAspectRatio(true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                case 7:
                case 16:
                    try {
                        cropImageView.setAspectRatio(16, 9);
                        cropImageView.setFixedAspectRatio(true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                case 8:
                    try {
                        cropImageView.setAspectRatio(2, 1);
                        cropImageView.setFixedAspectRatio(true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                case 9:
                    try {
                        cropImageView.setAspectRatio(3, 1);
                        cropImageView.setFixedAspectRatio(true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                case 10:
                    try {
                        cropImageView.setAspectRatio(5, 4);
                        cropImageView.setFixedAspectRatio(true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                case 11:
                    try {
                        cropImageView.setAspectRatio(3, 4);
                        cropImageView.setFixedAspectRatio(true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                case 14:
                    try {
                        cropImageView.setAspectRatio(3, 2);
                        cropImageView.setFixedAspectRatio(true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                case 17:
                    try {
                        cropImageView.setAspectRatio(1, 2);
                        cropImageView.setFixedAspectRatio(true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wired to the crop panel's save button.
     */
    private void onSaveCropClick(View view) {
        try {
            applyCrop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the snapshot as a JPEG at quality 90 to one fixed file in the app's external files
     * directory, deleting any earlier copy first, and returns its absolute path. A failed write
     * returns null from the inner catch; getExternalFilesDir can return null when shared storage
     * is unavailable, and the exception that follows also gives null.
     */
    protected String saveCropBitmap(Bitmap bitmap) {
        try {
            // Create a temporary file to store the bitmap
            File tempDir = new File(getExternalFilesDir(null).getAbsolutePath() + "/Screenshot Capture Sample/" + ".crop/");
            tempDir.mkdirs();
            File tempFile = new File(tempDir, "cropImage.jpg");
            if (tempFile.exists()) tempFile.delete();
            FileOutputStream out = null;
            String filePath = null;
            try {
                out = new FileOutputStream(tempFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.flush();
                out.close();
                filePath = tempFile.getAbsolutePath();
                // The scan is requested only after the stream is flushed and closed, so the
                // scanner finds the finished file.
                MediaScannerConnection.scanFile(activityWeakReference.get(), new String[]{tempFile.toString()}, null, (path, uri) -> logScanResult(path, uri));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return filePath;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * the event of the the user interaction with the filter items.
     * to update the filter item.
     *
     * @param filterItem :the clicked filter item
     */
    @Override
    public void onFilterSelected(FilterItem filterItem) {
        // FilterManager calls this on a tap; the type comes from the tapped item itself, not from
        // its position.
        try {
            applyFilter(filterItem.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs when the crop finishes. A result with a uri becomes the new picture: its bitmap is
     * shown, a mutable copy becomes originalBitmap and its bounds give the new container size,
     * fitted as in onCreate. Success and failure both close the crop panel, but the ratio list
     * keeps its selection, unlike cancelCrop.
     */
    @Override
    public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
        try {
            if (result.getUri() != null) {
                //load the cropped bitmap
                final Bitmap bitmap = BitmapLoader.load(getApplicationContext(), result.getUri());
                // A null bitmap from BitmapLoader throws on copy and is caught at the end, which
                // also skips closing the crop panel.
                originalBitmap = bitmap.copy(bitmap.getConfig(), true);
                readImageBounds(result.getUri());
                imageWidth = decodedWidth;
                imageHeight = decodedHeight;
                //layout params for width and height with margin
                final DisplayMetrics metrics = displayMetrics;
                final int screenWidth = metrics.widthPixels;
                // Like the layout listener, this subtracts mainPage's height, not the filter
                // panel's.
                final int availableHeight = metrics.heightPixels - mainPage.getMeasuredHeight() - applyLayout.getMeasuredHeight() - paddingPx;

                // Calculate the scaled dimensions
                final float ratio = decodedWidth / decodedHeight;
                int maxWidth = (int) (availableHeight * ratio);
                int maxHeight;

                // Adjust dimensions based on screen size
                if (maxWidth > screenWidth) {
                    maxHeight = (int) (screenWidth / ratio);
                    maxWidth = screenWidth;
                } else {
                    maxHeight = availableHeight;
                }

                imageLayoutParams = new RelativeLayout.LayoutParams(maxWidth, maxHeight);
                imageLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                midLayout.setLayoutParams(imageLayoutParams);
                imageView.clearColorFilter();
                imageView.setImageBitmap(bitmap);
            } else {
                Toast.makeText(getApplicationContext(), "Cropping failed try again.", Toast.LENGTH_SHORT).show();
            }
            cropImageView.setFixedAspectRatio(false);
            cropLayout.setVisibility(RelativeLayout.GONE);
            cropImageView.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Renders a view into a new bitmap of its current size. On OutOfMemoryError it retries with
     * RGB_565, two bytes per pixel instead of four: a 1080 x 1920 view needs about 8.3 MB as
     * ARGB_8888 but 4.1 MB as RGB_565. A view not yet laid out has width or height 0, createBitmap
     * throws IllegalArgumentException, and null is returned after logging.
     */
    public Bitmap captureView(View view) {
        Bitmap screenshot = null;
        if (view != null) {
            try {
                screenshot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(screenshot);
                view.draw(canvas);
            } catch (OutOfMemoryError e) {
                try {
                    screenshot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.RGB_565);
                } catch (OutOfMemoryError e1) {
                    e1.printStackTrace();
                }
                if (screenshot != null) {
                    Canvas canvas = new Canvas(screenshot);
                    view.draw(canvas);
                }
            } catch (Exception e) {
                String msg = "Failed to capture screenshot because:" + e.getMessage();
                Log.d("ScreenShotActivity", msg);
            }
        }
        System.gc();
        return screenshot;
    }

    /**
     * reset all data and its functions of the brush.
     */
    public void resetBrush() {
        // Clears the strokes in the current drawView and disables the history and clear buttons;
        // the undo and redo lists themselves are left as they are. The clear button also has its
        // background alpha set to 100 of 255.
        try {
            drawView.clearDrawing();
            undoButton.setClickable(false);
            undoButton.setAlpha(0.5f);
            redoButton.setClickable(false);
            redoButton.setAlpha(0.5f);
            clearButton.setClickable(false);
            clearButton.getBackground().setAlpha(100);
            undoButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.disable_color));
            redoButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.disable_color));
            clearButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.disable_color));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * To convert DP to Px.
     *
     * @param dp      dp
     * @param context context
     * @return int
     */
    public int dpToPx(float dp, Context context) {
        // Scales by densityDpi over the 160 dpi baseline and truncates; 15 dp at 420 dpi is 15 ×
        // 2.625 = 39.375, returned as 39.
        float px = dp * (context.getResources().getDisplayMetrics().densityDpi / 160f);
        return (int) px;
    }

    //crop feature

    /**
     * Crop the image in the crop view with the crop options.
     * The result is delivered to {@link #onCropImageComplete(CropImageView, CropImageView.CropResult)}.
     */
    protected void applyCrop() {
        try {
            cropImageView.startCrop(
                    getCropSourceUri(),
                    cropImageOptions.reqWidth,
                    cropImageOptions.reqHeight,
                    cropImageOptions.reqSizeMode,
                    cropImageOptions.outputFormat,
                    cropImageOptions.outputQuality);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSetImageUriComplete(CropImageView view, Uri uri, Exception error) {
        // Applies a preset crop rectangle and rotation from cropImageOptions only after a
        // successful load; a rotationDegrees below 0 skips the rotation call.
        if (error == null) {
            try {
                if (cropImageOptions.cropRect != null) {
                    cropImageView.setCropRect(cropImageOptions.cropRect);
                }
                if (cropImageOptions.rotationDegrees > -1) {
                    cropImageView.setRotatedDegrees(cropImageOptions.rotationDegrees);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Show the filter layout.
     */
    public void showFiltersLayout() {
        // Called by showEffects after the main toolbar and apply bar are hidden.
        try {
            filtersLayout.startAnimation(slideUpAnimation);
            filtersLayout.setVisibility(RelativeLayout.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Get the uri to crop image from.
     * Will use the outputUri in crop options if exists and if not will fall back to
     * the crop source uri.
     *
     * @return uri
     */
    protected Uri getCropSourceUri() {
        Uri uri = cropImageOptions.outputUri;
        if (uri == null || uri.equals(Uri.EMPTY)) {
            try {
                // Rebuilds a file uri from cropSourceUri's path; if cropSourceUri is null the
                // exception is caught and null is returned.
                uri = Uri.fromFile(new File(cropSourceUri.getPath()));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return uri;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // Back closes one thing at a time: an open brush sub-panel first, then brush mode without
        // merging strokes, then the filter panel with the normal layout restored, then the crop
        // panel; only with all of these closed does it stop the bubble and leave.
        try {
            if (brushSizeSeekBar.getVisibility() == View.VISIBLE) {
                brushSizeSeekBar.startAnimation(slideDownAnimation);
                brushSizeSeekBar.setVisibility(View.GONE);
            } else if (brushOpacitySeekBar.getVisibility() == View.VISIBLE) {
                brushOpacitySeekBar.startAnimation(slideDownAnimation);
                brushOpacitySeekBar.setVisibility(View.GONE);
            } else if (brushColorPicker.getVisibility() == View.VISIBLE) {
                brushColorPicker.startAnimation(slideDownAnimation);
                brushColorPicker.setVisibility(View.GONE);
            } else {
                if (brushOptionsLayout.getVisibility() == View.VISIBLE) {
                    mainPage.startAnimation(slideUpAnimation);
                    mainPage.setVisibility(View.VISIBLE);
                    cancelImage.setVisibility(View.INVISIBLE);
                    brushOptionsLayout.startAnimation(slideDownAnimation);
                    brushOptionsLayout.setVisibility(View.GONE);
                    brushLayout.removeAllViews();
                } else if (filtersLayout.getVisibility() == View.VISIBLE) {
                    filtersLayout.startAnimation(slideDownAnimation);
                    filtersLayout.setVisibility(RelativeLayout.GONE);
                    mainPage.startAnimation(slideUpAnimation);
                    mainPage.setVisibility(View.VISIBLE);
                    mainLayout.setLayoutParams(mainLayoutParams);
                    midLayout.setLayoutParams(imageLayoutParams);
                    applyLayout.setVisibility(View.VISIBLE);
                } else if (cropLayout.getVisibility() == View.VISIBLE) {
                    cropImageView.setFixedAspectRatio(false);
                    cropLayout.setVisibility(RelativeLayout.GONE);
                    cropAdapter.selectedPosition = 0;
                    cropAdapter.notifyDataSetChanged();
                    cropImageView.setVisibility(View.INVISIBLE);
                } else {
                    // stopBubble runs first, so while bubbleService is null the exception is
                    // caught and super.onBackPressed is not reached.
                    bubbleService.stopBubble();
                    super.onBackPressed();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.capture_edit);
        try {
            //weak references
            activityWeakReference = new WeakReference<>(this);
            filterListenerWeakReference = new WeakReference<>(this);
            // When the splash flag is set, the splash screen starts and this activity finishes,
            // but finish does not return early, so the rest of onCreate still runs. The flag is
            // cleared only after both calls succeed; otherwise onResume sees it still set and
            // finishes.
            if (AppConfig.showSplash) {
                try {
                    startActivity(new Intent(getApplicationContext(), SplashActivity.class));
                    finish();
                    AppConfig.showSplash = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // A missing extras bundle or "media_object" entry throws here, and the catch at the
            // end skips all remaining setup, leaving the views unbound.
            media = getIntent().getExtras().getParcelable("media_object");
            sourceUri = Uri.parse(media.getUri());
            midLayout = findViewById(R.id.midRelative);
            mainPage = findViewById(R.id.main_page);
            mainLayout = findViewById(R.id.main_layout);
            imageView = findViewById(R.id.copyImage);
            cancelImage = findViewById(R.id.cancel);
            applyLayout = findViewById(R.id.applyRelative);
            progressBar = findViewById(R.id.progressBar);
            cropProgressBar = findViewById(R.id.progressBar1);
            slideUpAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.layout_up);
            slideDownAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.layout_down);
            brushOptionsLayout = findViewById(R.id.brushOptions);
            brushLayout = findViewById(R.id.brushLayout);
            brushColorPicker = findViewById(R.id.brushColorPicker);
            brushSizeSeekBar = findViewById(R.id.brushSizeSeekBar);
            brushOpacitySeekBar = findViewById(R.id.brushOpacitySeekBar);
            undoButton = findViewById(R.id.undo_linear);
            redoButton = findViewById(R.id.redo_linear);
            clearButton = findViewById(R.id.brush_clear_linear);
            brushSizeButton = findViewById(R.id.brush_size_linear);
            brushOpacityButton = findViewById(R.id.brush_opacity_linear);
            brushColorButton = findViewById(R.id.brush_color_linear);
            cropLayout = findViewById(R.id.crop_layout);
            final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            this.displayMetrics = displayMetrics;
            screenWidth = displayMetrics.widthPixels;
            screenHeight = displayMetrics.heightPixels;
            cropImageView = findViewById(R.id.cropImageView);
            cropImageView.setGuidelines(CropImageView.Guidelines.ON);
            cropImageOptions = new CropImageOptions();
            //detect layout occurs
            ViewTreeObserver vto = midLayout.getViewTreeObserver();
            // The listener waits for the first layout because it needs the measured heights of
            // mainPage, applyLayout and brushOptionsLayout. It removes itself only as its last
            // step, so an exception before that leaves it registered and it runs again on the next
            // layout.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    try {
                        // Example fit: on a 1080 x 2340 screen at 420 dpi, padding is 39; with
                        // mainPage 200 and applyLayout 150 tall, 1951 pixels remain. A 1080 x 2340
                        // picture (ratio 0.4615) gives width 900, which fits, so the container is
                        // 900 x 1951; a 1920 x 1080 picture gives 3468, so it is capped at 1080 x
                        // 607.
                        paddingPx = dpToPx(15f, getApplicationContext());
                        final int screenWidth = displayMetrics.widthPixels;
                        // The space left for the image.
                        final int availableHeight = displayMetrics.heightPixels - mainPage.getMeasuredHeight() - applyLayout.getMeasuredHeight() - paddingPx;
                        readImageBounds(Uri.parse(media.getUri()));
                        imageWidth = decodedWidth;
                        imageHeight = decodedHeight;
                        final float ratio = decodedWidth / decodedHeight;
                        int maxWidth = (int) (availableHeight * ratio);
                        int maxHeight;
                        if (maxWidth > screenWidth) {
                            maxHeight = (int) (screenWidth / ratio);
                            maxWidth = screenWidth;
                        } else {
                            maxHeight = availableHeight;
                        }
                        imageLayoutParams = new RelativeLayout.LayoutParams(maxWidth, maxHeight);
                        imageLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                        midLayout.setLayoutParams(imageLayoutParams);
                        // mainLayoutParams places the main layout between the apply bar above and
                        // the toolbar below with a bottom margin; effectsLayoutParams places it
                        // above the filter panel with top and bottom margins.
                        mainLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        mainLayoutParams.addRule(RelativeLayout.ABOVE, R.id.main_page);
                        mainLayoutParams.addRule(RelativeLayout.BELOW, R.id.applyRelative);
                        mainLayoutParams.setMargins(0, 0, 0, paddingPx);
                        effectsLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        effectsLayoutParams.addRule(RelativeLayout.ABOVE, R.id.filters_rel_layout);
                        effectsLayoutParams.setMargins(0, paddingPx, 0, paddingPx);
                        // The decode starts only after this first layout, so originalBitmap is
                        // null and filter taps do nothing until it completes.
                        if (sourceUri != null) {
                            loadEditBitmap();
                        }
                        final int buttonLayoutHeight = brushOptionsLayout.getHeight();
                        final int brushSizeSeekBarHeight = brushSizeSeekBar.getHeight();
                        // The full display height, not the space left for the image above.
                        drawAreaHeight = screenHeight - buttonLayoutHeight - brushSizeSeekBarHeight;
                        midLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            });
            filtersLayout = findViewById(R.id.filters_rel_layout);
            filtersRecycler = findViewById(R.id.filters_recycle);
            final LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
            filtersRecycler.setLayoutManager(layoutManager);
            // Turning off change animations makes the notifyItemChanged calls in applyFilter's
            // error path redraw rows without the default cross-fade.
            if (filtersRecycler.getItemAnimator() != null) {
                ((SimpleItemAnimator) filtersRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
            }
            loadFilterList();
            // Crop Ratio Layout
            cropAdapter = new AspectRatioAdapter(activityWeakReference.get());
            RecyclerView recyclerView = findViewById(R.id.crop_recyclerview);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));
            // Positions reported by this adapter go to setCropRatio through the listener set after
            // the sliders are wired.
            recyclerView.setAdapter(cropAdapter);
            LinearLayout filterLayout = findViewById(R.id.show_filter_relative_layout);
            LinearLayout editLayout = findViewById(R.id.show_edit_relative_layout);
            editLinearLayout = findViewById(R.id.edit_linear_layout);
            filtersBar = findViewById(R.id.filters_bar);
            editBar = findViewById(R.id.edit_bar);
            brightnessSeekBar = findViewById(R.id.brightness_seekBar);
            contrastSeekBar = findViewById(R.id.contrast_seekBar);
            saturationSeekBar = findViewById(R.id.saturation_seekBar);
            hueSeekBar = findViewById(R.id.hue_seekBar);
            brightnessValue = findViewById(R.id.brightness_value);
            contrastValue = findViewById(R.id.contrast_value);
            saturationValue = findViewById(R.id.saturation_value);
            hueValue = findViewById(R.id.hue_value);
            //seekBars
            brightnessSeekBar.reset();
            // Each adjustment callback divides value by 10 for both the label and the image.
            // Brightness starts at 0.1 and the others at 0, the same defaults applyFilter
            // restores.
            brightnessSeekBar.setRange(-1000, 1000, 0, 1.0f);
            brightnessSeekBar.setValue(0.1f);
            contrastSeekBar.reset();
            contrastSeekBar.setRange(-1000, 1000, 0, 1.0f);
            contrastSeekBar.setValue(0.0f);
            saturationSeekBar.reset();
            saturationSeekBar.setRange(-1000, 1000, 0, 1.0f);
            saturationSeekBar.setValue(0.0f);
            hueSeekBar.reset();
            hueSeekBar.setRange(-1000, 1000, 0, 1.0f);
            hueSeekBar.setValue(0.0f);
            // The two tabs of the filter panel switch between the preset list and the adjustment
            // sliders.
            filterLayout.setOnClickListener(this::showFiltersBar);
            editLayout.setOnClickListener(this::showEditBar);
            //brightness value assign
            brightnessSeekBar.setOnSeekChangeListener(new TwoLineSeekBar.OnSeekChangeListener() {
                @Override
                public void onSeekStart(float value, float step) {

                }

                @SuppressLint("SetTextI18n")
                @Override
                public void onSeekChanged(float value, float step) {
                    try {
                        // The label is truncated toward zero: value 250 shows 25, and value -15
                        // shows -1 while the image gets -1.5.
                        brightnessValue.setText(Integer.toString((int) (value / 10)));
                        imageView.setBright(value / 10);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            //contrast value assign
            contrastSeekBar.setOnSeekChangeListener(new TwoLineSeekBar.OnSeekChangeListener() {
                @Override
                public void onSeekStart(float value, float step) {

                }

                @SuppressLint("SetTextI18n")
                @Override
                public void onSeekChanged(float value, float step) {
                    try {
                        contrastValue.setText(Integer.toString((int) (value / 10)));
                        imageView.setContrast(value / 10);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            //saturation value assign
            saturationSeekBar.setOnSeekChangeListener(new TwoLineSeekBar.OnSeekChangeListener() {
                @Override
                public void onSeekStart(float value, float step) {

                }

                @SuppressLint("SetTextI18n")
                @Override
                public void onSeekChanged(float value, float step) {
                    try {
                        saturationValue.setText(Integer.toString((int) (value / 10)));
                        imageView.setSaturation(value / 10);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            //hue value assign
            hueSeekBar.setOnSeekChangeListener(new TwoLineSeekBar.OnSeekChangeListener() {
                @Override
                public void onSeekStart(float value, float step) {

                }

                @SuppressLint("SetTextI18n")
                @Override
                public void onSeekChanged(float value, float step) {
                    try {
                        hueValue.setText(Integer.toString((int) (value / 10)));
                        imageView.setHue(value / 10);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            cropAdapter.setListener(this::setCropRatio);
            // Each button calls one private handler; crop_view, paint_view and effects_view open
            // the crop, brush and filter tools, and apply either merges strokes or saves.
            findViewById(R.id.save).setOnClickListener(this::onSaveCropClick);
            findViewById(R.id.cancel_crop).setOnClickListener(this::cancelCrop);
            findViewById(R.id.crop_view).setOnClickListener(this::startCropImage);
            findViewById(R.id.paint_view).setOnClickListener(this::onPaintClick);
            findViewById(R.id.save_filterImage).setOnClickListener(this::saveFilterEdit);
            findViewById(R.id.apply).setOnClickListener(this::applyEdits);
            // The cancel id is also cancelImage, which is visible only in brush mode.
            findViewById(R.id.cancel).setOnClickListener(this::cancelEdits);
            findViewById(R.id.effects_view).setOnClickListener(this::showEffects);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Clears both weak references after the framework teardown; code that later dereferences
        // them, such as enterBrushMode creating a DrawingView, throws inside its own try and does
        // nothing further.
        super.onDestroy();
        try {
            if (activityWeakReference != null) {
                activityWeakReference.clear();
                activityWeakReference = null;
            }
            if (filterListenerWeakReference != null) {
                filterListenerWeakReference.clear();
                filterListenerWeakReference = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Finishes when the splash flag is still set, for example when starting the splash in
            // onCreate threw.
            if (AppConfig.showSplash) finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Listeners are attached here and detached in onStop, so crop callbacks reach the
            // activity only while it is started.
            cropImageView.setOnSetImageUriCompleteListener(activityWeakReference.get());
            cropImageView.setOnCropImageCompleteListener(activityWeakReference.get());
            Intent intent = new Intent(getApplicationContext(), ScreenCaptureBubbleService.class);
            // BIND_AUTO_CREATE creates the service if it is not already running.
            serviceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            cropImageView.setOnSetImageUriCompleteListener(null);
            cropImageView.setOnCropImageCompleteListener(null);
            // serviceBound is already true once bindService succeeds, before onServiceConnected
            // runs.
            if (serviceBound) {
                unbindService(serviceConnection);
                serviceBound = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
