/*
 * An activity that shows one captured image or a looping pager of images, with buttons that share
 * the current image, a delete action with a confirmation dialog, a full-screen viewer fragment and
 * a native ad slot. isFrom picks the mode: true shows the single image from media's URI, false
 * builds the pager over mediaList. The position field is shared by the share, delete and viewer
 * paths and holds a pager item index, one more than the list index it maps to. Each deleted item
 * collects in deletedMedia and is reported to MediaEventHandler and returned as the activity
 * result when the screen closes. Mode, list, position and the viewer flag are saved in
 * onSaveInstanceState and read back in onCreate.
 */
package com.ralrodor.screen.shot.capture.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.ralrodor.screen.shot.capture.LoopingViewPager;
import com.ralrodor.screen.shot.capture.PageIndicatorView;
import com.ralrodor.screen.shot.capture.R;
import com.ralrodor.screen.shot.capture.media.Media;
import com.ralrodor.screen.shot.capture.screenShot.CaptureScreenApplication;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Objects;

import ui.adapter.ImagePagerAdapter;
import ads.NativeAdHolder;
import ads.NetworkChecker;
import app.capture.ImageViewerFragment;
import app.capture.MediaEventHandler;
import app.capture.MediaScanNotifier;
import app.capture.MediaStoreHelper;
import base.BaseActivity;
import imageloader.ImageLoader;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

/**
 * Listens to the viewer fragment for position changes and to the pager adapter for image taps; the
 * preference listener method does nothing.
 */
public class MyShareActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener, ImageViewerFragment.PositionListener, ImagePagerAdapter.PositionChangeListener {

    private Media media;
    /**
     * isFrom true means single-image mode, which shares imageUri; false means pager mode, which
     * shares mediaList entries. isAppInstalled only keeps the last package check made by a share
     * button.
     */
    private boolean isFrom, isAppInstalled;
    /**
     * True while the full-screen viewer fragment is on top; it is saved so that a recreated
     * activity reopens the viewer.
     */
    private boolean isFullScreenFragment;
    /**
     * Chooses whether deletedMedia is reported to MediaEventHandler as shared or as deleted.
     */
    private boolean isCreationFrames;
    /**
     * Back stack name of the viewer fragment, set when the viewer is shown. It is not saved, so
     * after recreation it is null until the viewer is shown again.
     */
    private String fragmentTag;
    private Uri imageUri;
    private Dialog confirmDialog;
    private NativeAd nativeAd;

    private NativeAdView nativeAdView;
    private NativeAdHolder adHolder;
    private View nativeAdLayout;

    private ImageView shareImageView, dialogImageView;

    private FrameLayout deleteLayout, deleteImageLayout;
    private FrameLayout home;

    private PageIndicatorView pageIndicator;
    private ImagePagerAdapter pagerAdapter;
    private LoopingViewPager viewPager;
    /**
     * Item whose deletion is under way; it stays set while a system confirmation is pending and is
     * nulled once the item is removed from mediaList.
     */
    private Media currentMedia;
    /**
     * Pager item index; the matching mediaList index is position - 1, so pager item 3 shares list
     * entry 2.
     */
    private int position;
    private String mimeType;

    private ArrayList<Media> mediaList;
    private ImageViewerFragment mediaFragment;
    /**
     * Weak references to this activity, handed to the adapter, the viewer fragment, dialogs and
     * helpers; onDestroy clears the activity one.
     */
    private WeakReference<ImageViewerFragment.PositionListener> fragmentListenerReference;
    private WeakReference<MyShareActivity> activityReference;
    /**
     * Every item the user chose to delete, including one still waiting for system confirmation; a
     * cancelled confirmation removes it again.
     */
    private final ArrayList<Media> deletedMedia = new ArrayList<>();
    /**
     * Holds the subscription that sets up the pager.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }

    /**
     * Sends the current image straight to the app with the given package, with no chooser; when
     * that package is not installed it only shows a toast.
     */
    private void shareToTwitter(View view) {
        try {
            isAppInstalled = isPackageInstalled("com.twitter.android");
            if (isAppInstalled) {
                Intent twitterIntent = new Intent(Intent.ACTION_SEND);
                // Pager mode takes the list entry at position - 1, single mode takes imageUri.
                twitterIntent.putExtra(Intent.EXTRA_STREAM, !isFrom ? Uri.parse(mediaList.get(position - 1).getUri()) : imageUri);
                twitterIntent.setType(mimeType);
                twitterIntent.setPackage("com.twitter.android");
                startActivity(twitterIntent);

            } else {
                Toast.makeText(getApplicationContext(), "Twitter is not currently installed on your phone", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Lets the user pick any app that accepts ACTION_SEND for the image type, and grants that app
     * read access to the URI.
     */
    private void shareToGeneric(View view) {
        try {
            final Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, !isFrom ? Uri.parse(mediaList.get(position - 1).getUri()) : imageUri);
            intent.setType(mimeType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, "Share Via..."));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reports deletedMedia to MediaEventHandler, then returns it to the caller under
     * "deleted_list" with RESULT_OK and closes the activity.
     */
    private void finishWithDeletedList() {
        try {
            Intent intent = new Intent();
            if (isCreationFrames) {
                MediaEventHandler.getInstance().onMediaShared(deletedMedia);
            } else
                MediaEventHandler.getInstance().onMediaDeleted(deletedMedia);
            intent.putParcelableArrayListExtra("deleted_list", deletedMedia);
            setResult(RESULT_OK, intent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs as the map step of initPager: switches the layout to pager mode and builds the adapter
     * over mediaList. The returned empty string only feeds onNext, which ignores it.
     */
    private String loadPagerData(String media) {
        try {
            if (deleteLayout.getVisibility() == View.GONE)
                deleteLayout.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.VISIBLE);
            pageIndicator.setVisibility(View.VISIBLE);
            shareImageView.setVisibility(View.GONE);
            pagerAdapter = new ImagePagerAdapter(activityReference.get(), mediaList, true, false);
        } catch (Exception e) {
            e.printStackTrace();
        }


        return "";
    }

    /**
     * Runs loadPagerData through the observable and wires the pager only in onComplete. That way
     * the adapter exists before setAdapter and setCurrentItem read it. loadPagerData changes views,
     * so it runs after observeOn, on the main thread.
     */
    private void initPager() {
        try {
            // Observable.just emits one item and then completes, so loadPagerData runs once and
            // onComplete follows it.
            disposables.add(emptyObservable().subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).map(this::loadPagerData).subscribeWith(new DisposableObserver<String>() {
                @Override
                public void onNext(String s) {

                }

                @Override
                public void onComplete() {
                    try {
                        viewPager.setAdapter(pagerAdapter);
                        // position is the pager item index, while the indicator below is given
                        // position - 1 because indicator pages count from the first list entry.
                        viewPager.setCurrentItem(position);
                        pageIndicator.setCount(viewPager.getIndicatorCount());

                        pagerAdapter.setListener(activityReference.get());
                        pageIndicator.setSelection(position - 1);
                        // Keeps position in step with swipes: indicator page 0 sets position to 1,
                        // so share and delete then use list entry 0.
                        viewPager.setIndicatorPageChangeListener(new LoopingViewPager.IndicatorPageChangeListener() {
                            @Override
                            public void onIndicatorPageChange(int position) {
                                try {
                                    pageIndicator.setSelection(position);
                                    MyShareActivity.this.position = position + 1;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onIndicatorProgress(int position, float positionOffset) {
                                pageIndicator.setProgress(position, positionOffset);

                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                    // On recreation with the viewer open, any restored back stack entry is popped
                    // and a fresh viewer is shown with the current list and position.
                    if (isFullScreenFragment) {
                        try {
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            if (fragmentManager.getBackStackEntryCount() > 0) {
                                // With fragmentTag still null after recreation, popBackStack(null,
                                // 0) pops only the top entry.
                                fragmentManager.popBackStack(fragmentTag, 0);
                            }

                            showMediaFragment();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }

                // Errors are dropped here, leaving the pager without an adapter.
                @Override
                public void onError(Throwable th) {
                }

                @Override
                protected void onStart() {
                    super.onStart();

                }
            }));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs finishWithDeletedList 100 ms later on the main thread handler, and is used by back,
     * delete and refresh.
     */
    private void finishWithDeletedListDelayed() {
        try {
            new Handler().postDelayed(this::finishWithDeletedList, 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a new viewer over android.R.id.content, given the list, the current pager position
     * and this activity as position listener. Its class name becomes fragmentTag and the back
     * stack name, which onBackPressed and recreation pop by.
     */
    private void showMediaFragment() {
        try {
            isFullScreenFragment = true;
            FragmentManager fragmentManager = getSupportFragmentManager();
            mediaFragment = new ImageViewerFragment();
            fragmentTag = mediaFragment.getClass().getName();
            mediaFragment.configure(mediaList, position, fragmentListenerReference.get());
            mediaFragment.setSingleImage(isFrom);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.add(android.R.id.content, mediaFragment).addToBackStack(fragmentTag).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as showMediaFragment, but the viewer gets imageUri rather than the list and position.
     */
    private void showSingleMediaFragment() {
        try {
            isFullScreenFragment = true;
            FragmentManager fragmentManager = getSupportFragmentManager();
            mediaFragment = new ImageViewerFragment();
            fragmentTag = mediaFragment.getClass().getName();
            mediaFragment.setImageUri(imageUri);
            mediaFragment.setSingleImage(isFrom);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.add(android.R.id.content, mediaFragment).addToBackStack(fragmentTag).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A tap on a pager image opens the full-screen viewer at the current position.
     */
    @Override
    public void onImageClicked() {
        try {
            showMediaFragment();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The viewer reports its page here; the pager follows it, so closing the viewer leaves the
     * pager on the same image.
     */
    @Override
    public void onPositionChanged(int position) {
        try {
            this.position = position;
            viewPager.setCurrentItem(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of the user confirming the system delete request
        if (requestCode == 40045 && resultCode == RESULT_OK) {
            try {
                // Calling deleteMedia again after the user approved; a null sender means the item
                // is removed now, and a non-null sender is not acted on.
                IntentSender intentSender = MediaStoreHelper.deleteMedia(activityReference.get(), currentMedia);
                if (intentSender == null) {
                    try {
                        int pos = mediaList.indexOf(currentMedia);
                        String path = mediaList.get(pos).getUri();
                        mediaList.remove(pos);
                        // The adapter holds this list, so it hears of the removal at once: a
                        // layout before the delayed refresh would otherwise find a count it does
                        // not expect.
                        pagerAdapter.setItems(mediaList);
                        new MediaScanNotifier(activityReference.get(), path);
                        currentMedia = null;
                        boolean offset = false;
                        // Converts the pager item to a list index, clamped at 0; if that index is
                        // past the shortened list, the deleted item was last and the pager wraps
                        // to the first entry. Example: three items, viewing pager item 3 (index
                        // 2), delete leaves two, 2 >= 2, so offset is true and currentPos is 0.
                        int currentPos = viewPager.getCurrentItem() - 1;
                        if (currentPos < 0)
                            currentPos = 0;
                        if (currentPos >= mediaList.size()) {
                            offset = true;
                            currentPos = 0;
                        }
                        final boolean finalOffset = offset;
                        final int finalCurrentPos = currentPos;
                        // The 700 ms delay defers the pager move and the indicator until after
                        // the result callback returns; the adapter already has the new list.
                        new Handler().postDelayed(() -> refreshAfterDelete(finalOffset, finalCurrentPos), 700);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs for any request code. A cancelled system request means the item was not deleted,
        // so it is dropped from deletedMedia.
        if (resultCode == RESULT_CANCELED) {
            deletedMedia.remove(currentMedia);
        }
    }

    /**
     * With the viewer on the back stack, it pops back to the viewer's entry and lets the default
     * back handling close it, then clears the flag. Otherwise a screen with deletions closes
     * through finishWithDeletedListDelayed so the caller gets the list; with no deletions it is a
     * plain back.
     */
    @Override
    public void onBackPressed() {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack(fragmentTag, 0);
                super.onBackPressed();
                isFullScreenFragment = false;
            } else {
                if (deletedMedia.size() > 0) {
                    finishWithDeletedListDelayed();
                } else {
                    super.onBackPressed();

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Finds the views, reads state from savedInstanceState on recreation or from the intent extras
     * on a fresh start, then sets up one of the two modes, the ad slot and the button listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
        setContentView(R.layout.activity_main_share);

        // Tap targets for the share buttons; their listeners are set at the end of onCreate.
        FrameLayout facebookImageView, whatsappImageView, twitterImageView, moreImageView, instaImageView;
        try {
            System.out.println("MORGANAAAAAAAAAAA");
            activityReference = new WeakReference<>(this);
            fragmentListenerReference = new WeakReference<>(this);
            mimeType = "image/png";

            facebookImageView = findViewById(R.id.face_book_constraint_layout);
            whatsappImageView = findViewById(R.id.whats_app_constraint_layout);
            instaImageView = findViewById(R.id.inst_constraint_layout);
            twitterImageView = findViewById(R.id.twitter_constraint_layout);
            moreImageView = findViewById(R.id.more_constraint_layout);

            shareImageView = findViewById(R.id.share_image_view);

            deleteLayout = findViewById(R.id.delete);

            home = findViewById(R.id.home);

            viewPager = findViewById(R.id.viewpager);
            pageIndicator = findViewById(R.id.indicator);

            FrameLayout playLayoutGifShare = findViewById(R.id.play_layout_gif_share);


            // Only restored state carries isFullScreenFragment, so a fresh launch never starts
            // with the viewer open.
            if (savedInstanceState != null) {
                media = savedInstanceState.getParcelable("media_object");
                position = savedInstanceState.getInt("position");
                mediaList = savedInstanceState.getParcelableArrayList("media_object_paths");
                isFrom = savedInstanceState.getBoolean("isFrom");
                isCreationFrames = savedInstanceState.getBoolean("isCreationFrames");
                isFullScreenFragment = savedInstanceState.getBoolean("isFullScreenFragment");
            } else {
                Bundle bundle = getIntent().getExtras();
                if (bundle != null) {
                    media = bundle.getParcelable("media_object");
                    position = bundle.getInt("position");
                    mediaList = bundle.getParcelableArrayList("media_object_paths");
                    isFrom = bundle.getBoolean("isFrom");
                    isCreationFrames = bundle.getBoolean("isCreationFrames");
                }
            }

            // Single mode hides the pager, indicator and delete button; if media is null, imageUri
            // stays null and nothing is loaded.
            if (isFrom) {
                try {
                    shareImageView.setVisibility(View.VISIBLE);
                    viewPager.setVisibility(View.GONE);
                    pageIndicator.setVisibility(View.GONE);
                    deleteLayout.setVisibility(View.GONE);
                    if (media != null) {
                        imageUri = Uri.parse(media.getUri());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ImageLoader.with(getApplicationContext()).load(imageUri).into(shareImageView);

                // Reopens the viewer for the single image after recreation, popping any restored
                // entry first.
                if (isFullScreenFragment) {
                    try {
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        if (fragmentManager.getBackStackEntryCount() > 0) {
                            fragmentManager.popBackStack(fragmentTag, 0);
                        }
                        showSingleMediaFragment();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                shareImageView.setOnClickListener(view -> onSingleImageClick(view));
            } else {
                // Pager mode: initPager's onComplete is delivered through the main thread
                // scheduler, so the adapter is attached after onCreate returns.
                try {
                    shareImageView.setVisibility(View.GONE);
                    playLayoutGifShare.setVisibility(View.GONE);
                    initPager();
                    // The confirmation dialog is built once here and reused by each later delete.
                    confirmDialog = new Dialog(activityReference.get());
                    confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    View layout = getLayoutInflater().inflate(R.layout.delete_conformation_dialog, null);
                    confirmDialog.setContentView(layout);
                    confirmDialog.setCancelable(true);

                    Window window = confirmDialog.getWindow();
                    Objects.requireNonNull(window);
                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    confirmDialog.getWindow().setGravity(Gravity.CENTER);
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                    params.copyFrom(confirmDialog.getWindow().getAttributes());


                    DisplayMetrics metrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    int width = metrics.widthPixels;

                    // Dialog width is seven eighths of the screen width; on a 1080 px wide screen
                    // that is 1080 - 135 = 945 px.
                    params.width = width - width / 8;
                    params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    confirmDialog.getWindow().setAttributes(params);

                    Button yes = layout.findViewById(R.id.yes);
                    Button no = layout.findViewById(R.id.no);
                    AppCompatImageView cancel = layout.findViewById(R.id.cancel_conformationDialog);

                    cancel.setOnClickListener(view -> dismissDialog(view));


                    deleteImageLayout = layout.findViewById(R.id.delete_image_lay);

                    try {
                        dialogImageView = layout.findViewById(R.id.image_icon);
                        // Yes deletes the item on the current pager page; no and the cancel icon
                        // only dismiss the dialog.
                        yes.setOnClickListener(view -> deleteCurrentMedia(view));
                        no.setOnClickListener(view -> dismissDialogOnCancel(view));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            FrameLayout preNativeView = findViewById(R.id.popup_ad_place_holder);
            ConstraintLayout parent = findViewById(R.id.nativeParent);
            // Uses a preloaded native ad from the app's ad manager when there is one; otherwise it
            // loads one if the network is up and hides the ad container if not.
            adHolder = CaptureScreenApplication.getInstance().getAdManager().getNativeAdHolder();
            if (adHolder != null) nativeAd = adHolder.getNativeAd();
            if (nativeAd != null) {
                nativeAdLayout = getLayoutInflater()
                        .inflate(R.layout.unified_native_layout, null);
                nativeAdView = nativeAdLayout.findViewById(R.id.ad);
                attachAdView(nativeAdLayout, preNativeView);
            } else {
                if (NetworkChecker.isNetworkAvailable(getApplicationContext())) {
                    CaptureScreenApplication.getInstance().getAdManager().loadNativeAdWithId(getString(R.string.unified_native_ad), unifiedNativeAd -> populateNativeAd(preNativeView, unifiedNativeAd));

                } else
                    parent.setVisibility(View.GONE);
            }

            // Listeners are set in both modes; in single mode the delete button is hidden, so its
            // listener is not reached by taps.
            facebookImageView.setOnClickListener(view -> shareToFacebook(view));
            whatsappImageView.setOnClickListener(view -> shareToWhatsApp(view));
            twitterImageView.setOnClickListener(view -> shareToTwitter(view));
            moreImageView.setOnClickListener(view -> shareToGeneric(view));
            instaImageView.setOnClickListener(view -> shareToInstagram(view));
            deleteLayout.setOnClickListener(view -> showDeleteDialog(view));
            home.setOnClickListener(view -> goHome(view));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The pager is moved only when offset is set, meaning the deleted item was last, to the page of
     * list index currentPos. An empty list closes the screen with the deleted list.
     */
    private void refreshAfterDelete(boolean offset, int currentPos) {
        try {
            if (offset)
                viewPager.setCurrentItem(currentPos + 1);
            pageIndicator.setCount(viewPager.getIndicatorCount());
            // An empty list closes the screen with the deleted list; the toast is still shown
            // first.
            if (mediaList.size() == 0) {
                finishWithDeletedListDelayed();
            }
            Toast.makeText(MyShareActivity.this.activityReference.get(), "Deleted successfully", Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onSingleImageClick(View view) {
        try {
            showSingleMediaFragment();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissDialog(View view) {
        try {
            if (confirmDialog.isShowing())
                confirmDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the image straight to the app with the given package, granting it read access to the
     * URI; no chooser is shown.
     */
    private void shareToInstagram(View view) {
        try {
            isAppInstalled = isPackageInstalled("com.instagram.android");
            if (isAppInstalled) {
                try {
                    Intent generic = new Intent();
                    generic.setAction(Intent.ACTION_SEND);
                    generic.setPackage("com.instagram.android");
                    generic.putExtra(Intent.EXTRA_STREAM, !isFrom ? Uri.parse(mediaList.get(position - 1).getUri()) : imageUri);
                    generic.setType(mimeType);
                    generic.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(generic);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else
                Toast.makeText(getApplicationContext(), "Instagram is not currently installed on your phone", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows in the dialog the same item deleteCurrentMedia will pick, with the same pager-to-list
     * conversion clamped at 0.
     */
    private void showDeleteDialog(View view) {
        try {
            deleteImageLayout.setVisibility(View.VISIBLE);
            int position = viewPager.getCurrentItem() - 1;
            if (position < 0) {
                position = 0;
            }
            ImageLoader.with(activityReference.get()).load(Uri.parse(mediaList.get(position).getUri())).into(dialogImageView);
            if (!confirmDialog.isShowing())
                confirmDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Brings MainActivity to the top, clearing activities above an existing instance and reusing
     * it, then finishes this activity and those below it that share its affinity.
     */
    private void goHome(View view) {
        try {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finishAffinity();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks confirmConfirm for null because it runs from a delayed post, which may fire after the
     * activity has changed.
     */
    private void dismissDialogDelayed() {
        try {
            if (confirmDialog != null && confirmDialog.isShowing())
                confirmDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the item to deletedMedia before deleting it, so a deletion waiting for system
     * confirmation is already tracked, and a cancel in onActivityResult takes it out again.
     */
    private void deleteCurrentMedia(View view) {
        try {
            // Pager items are offset by one from the list indices
            int position = viewPager.getCurrentItem() - 1;
            if (position < 0) {
                position = 0;
            }

            currentMedia = mediaList.get(position);
            deletedMedia.add(currentMedia);
            IntentSender intentSender = MediaStoreHelper.deleteMedia(activityReference.get(), currentMedia);

            // A null sender means the item was removed at once, so the list, adapter, pager and
            // indicator are updated here.
            if (intentSender == null) {
                try {
                    int pos = mediaList.indexOf(currentMedia);
                    String path = mediaList.get(pos).getUri();
                    mediaList.remove(pos);
                    new MediaScanNotifier(activityReference.get(), path);
                    currentMedia = null;
                    // Past the end after removal means the last item was deleted, so the pager
                    // wraps to the first; example: two items, delete index 1, one left, 1 >= 1,
                    // pager moves to item 1.
                    if (position >= mediaList.size())
                        position = 0;
                    pagerAdapter.setItems(mediaList);
                    viewPager.setCurrentItem(position + 1);
                    pageIndicator.setCount(viewPager.getIndicatorCount());
                    Toast.makeText(MyShareActivity.this.activityReference.get(), "Deleted successfully", Toast.LENGTH_SHORT).show();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // The system has to confirm the deletion first
                try {
                    startIntentSenderForResult(intentSender, 40045, null, 0, 0, 0, null);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The dialog is closed 100 ms later on every path; the empty-list check runs before a
        // pending system confirmation has removed anything.
        new Handler().postDelayed(this::dismissDialogDelayed, 100);
        if (mediaList.size() == 0)
            finishWithDeletedListDelayed();

    }

    private void dismissDialogOnCancel(View view) {
        try {
            if (confirmDialog.isShowing())
                confirmDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Emits one empty string and completes, which drives the steps in initPager.
     */
    private Observable<String> emptyObservable() {
        return Observable.just("");
    }

    /**
     * Callback for a newly loaded ad: if the activity is gone, finishing or being recreated, the
     * ad is destroyed, otherwise it is kept and shown.
     */
    private void populateNativeAd(FrameLayout preNativeView, NativeAd unifiedNativeAd) {
        try {
            if (isDestroyed() || isFinishing() || isChangingConfigurations()) {
                unifiedNativeAd.destroy();
                return;
            }
            nativeAd = unifiedNativeAd;
            nativeAdLayout = getLayoutInflater()
                    .inflate(R.layout.unified_native_layout, null);
            nativeAdView = nativeAdLayout.findViewById(R.id.ad);

            attachAdView(nativeAdLayout, preNativeView);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Fills the inflated ad view through the ad manager, then makes it the placeholder's only
     * child.
     */
    private void attachAdView(View nativeLayout, FrameLayout adPlaceHolder) {
        try {
            CaptureScreenApplication.getInstance().getAdManager().populateNativeAdView(nativeAd, nativeAdView);
            adPlaceHolder.removeAllViews();
            adPlaceHolder.addView(nativeLayout);
            adPlaceHolder.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * getPackageInfo throws when the package is missing; any exception counts as not installed.
     */
    private boolean isPackageInstalled(String packageName) {
        PackageManager packageManager = getPackageManager();
        boolean installed;
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            installed = true;
        } catch (Exception e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Sends the image to the app with the given package through a chooser titled "Share Image";
     * when that package is not installed it only shows a toast.
     */
    private void shareToFacebook(View view) {
        try {
            isAppInstalled = isPackageInstalled("com.facebook.katana");
            if (isAppInstalled) {
                try {
                    Intent fbIntent = new Intent(Intent.ACTION_SEND);

                    fbIntent.putExtra(Intent.EXTRA_STREAM, !isFrom ? Uri.parse(mediaList.get(position - 1).getUri()) : imageUri);
                    fbIntent.setType(mimeType);
                    fbIntent.setPackage("com.facebook.katana");
                    startActivity(Intent.createChooser(fbIntent, "Share Image"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(getApplicationContext(), "Facebook is not currently installed on your phone", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the image straight to the app with the given package with read access granted; when
     * that package is not installed it only shows a toast.
     */
    private void shareToWhatsApp(View view) {
        try {
            isAppInstalled = isPackageInstalled("com.whatsapp");
            if (isAppInstalled) {
                Intent generic = new Intent();
                generic.setAction(Intent.ACTION_SEND);
                generic.setPackage("com.whatsapp");
                generic.putExtra(Intent.EXTRA_STREAM, !isFrom ? Uri.parse(mediaList.get(position - 1).getUri()) : imageUri);
                generic.setType(mimeType);
                generic.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(generic);
            } else {
                Toast.makeText(getApplicationContext(), "WhatsApp is not currently installed on your phone", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases the activity reference and the ad fields; the ad view is destroyed, while the ad
     * object is only dereferenced.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (activityReference != null) {
                activityReference.clear();
                activityReference = null;
            }
            if (nativeAd != null) {
                nativeAd = null;
            }
            if (nativeAdView != null) {
                nativeAdView.destroy();
                nativeAdView = null;
            }
            if (adHolder != null) {
                adHolder = null;
            }
        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            outState.putParcelableArrayList("media_object_paths", mediaList);
            outState.putBoolean("isFrom", isFrom);
            outState.putBoolean("isCreationFrames", isCreationFrames);
            outState.putBoolean("isFullScreenFragment", isFullScreenFragment);

            outState.putParcelable("media_object", media);
            // With the viewer open, the viewer's own page is saved as position; if the flag is set
            // but mediaFragment is null, no position is saved and getInt reads 0 on restore.
            if (isFullScreenFragment) {
                if (mediaFragment != null) {
                    outState.putInt("position", mediaFragment.getPosition());
                }
            } else {
                outState.putInt("position", position);
            }
            // Fires the same shared or deleted event as finishWithDeletedList on every save. The
            // list is never cleared, so earlier entries are sent again; an item still waiting for
            // the user's confirmation (currentMedia) is left out.
            ArrayList<Media> doneMedia = new ArrayList<>(deletedMedia);
            doneMedia.remove(currentMedia);
            if (isCreationFrames)
                MediaEventHandler.getInstance().onMediaShared(doneMedia);
            else
                MediaEventHandler.getInstance().onMediaDeleted(doneMedia);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
