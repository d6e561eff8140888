/*
 * Shows the installed apps in a list and lets the user tick the ones to keep, saving their package
 * names as a JSON array in default shared preferences under "my_saving_array_list". On create, a
 * one-item RxJava stream runs loadApps on a computation thread. That call reloads the saved
 * selection, drops packages that can no longer be launched, and fills the app and
 * label/icon/package lists. The main thread then hands those lists to the adapter. Ticks come back
 * through onSelectionChanged. When the done button's bounce ends, the selection is filtered and
 * saved again, and the screen either opens the main screen or returns RESULT_OK. A banner ad is
 * loaded after layout, and the lifecycle methods keep an "isActive" flag in preferences.
 */
package com.ralrodor.screen.shot.capture.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.ralrodor.screen.shot.capture.AppConfig;
import com.ralrodor.screen.shot.capture.R;
import com.ralrodor.screen.shot.capture.screenShot.CaptureScreenApplication;

import base.BaseActivity;
import apps.AppInfo;
import apps.AppInfoRepository;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import ui.adapter.AppListAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives each row toggle from the adapter through onSelectionChanged.
 */
public class ApplicationListActivity extends BaseActivity implements AppListAdapter.AppSelectionListener
{
    FrameLayout adViewContainer;
    AdView adView;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Filled on the background thread in loadApps and read on the main thread in onNext, which
     * observeOn runs only after the map step has finished.
     */
    private ArrayList<AppInfo> appList;
    /**
     * Weak reference to this screen, used as the context for the repository and the adapter.
     * onDestroy clears it and sets it to null.
     */
    private WeakReference<ApplicationListActivity> activityRef;
    private ImageView doneButton;
    private RecyclerView appsRecyclerView;
    /**
     * The packages currently ticked. It is edited in place by loadApps, onSelectionChanged and
     * savePackageSelection, so the adapter's reference to it stays current.
     */
    private final ArrayList<String> selectedPackages = new ArrayList<>();
    private ProgressBar progressBar;
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * These three lists are filled together in loadApps, one entry per app, so index i in each
     * matches appList.get(i).
     */
    private final ArrayList<String> appLabels = new ArrayList<>();
    private final ArrayList<Drawable> appIcons = new ArrayList<>();
    private final ArrayList<String> appPackages = new ArrayList<>();
    /**
     * Value of the "from" intent extra. Only "fromService" changes what done does.
     */
    private String fromSource;
    private AppInfoRepository appInfoRepository;
    private Animation bounceAnimation;

    /**
     * Builds the list off the main thread and then shows it. The progress bar appears in onStart
     * and is hidden in onNext. The subscription is held in disposables so onDestroy can cancel it.
     */
    private void loadInstalledApps()
    {
        try
        {
            // subscribeOn moves loadApps, with its preference writes and package queries, to the
            // computation scheduler. observeOn brings the result back to the main thread, where
            // views may be touched.
            disposables.add(createAppSource()
                    .map(this::loadApps)
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new DisposableObserver<String>()
            {

                @Override
                protected void onStart()
                {
                    // Show loading indicator when the request starts
                    progressBar.setVisibility(View.VISIBLE);
                    super.onStart();
                }

                @Override
                public void onComplete()
                {
                }

                @Override
                public void onError(Throwable e)
                {
                }

                @Override
                public void onNext(String s)
                {
                    try
                    {
                        progressBar.setVisibility(View.GONE);
                        // The adapter gets the same list instances that loadApps filled. Toggles
                        // come back through onSelectionChanged and edit selectedPackages in
                        // place.
                        AppListAdapter adapter = new AppListAdapter(activityRef.get(),appList, AppConfig.AppListType.ALL_APPS_LIST,selectedPackages,appLabels,appIcons,appPackages);
                        appsRecyclerView.setAdapter(adapter);
                        progressBar.setVisibility(View.GONE);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }
    /**
     * Runs once, from the stream's map step. The input and the returned empty string carry no
     * data. The real output is the side effects on selectedPackages, appList and the three
     * parallel lists. Any exception is printed and the lists stay as far as they were filled.
     */
    private String loadApps(String s)
    {
        try
        {
            // Null when nothing has been saved yet, and in that case no selection is restored.
            ArrayList<String> filteredPackages = loadSavedPackages();
            if (filteredPackages != null)
            {
                for (String packageName : filteredPackages)
                {
                    // Only packages that still have a launchable main activity are kept in the
                    // selection, in their saved order.
                    if (isAppLaunchable(getApplicationContext(), packageName))
                    {
                        selectedPackages.add(packageName);
                    }
                }
                // Rewrite the saved list only when some saved apps are no longer launchable
                if (filteredPackages.size() == selectedPackages.size())
                {
                    for (int i = 0; i < filteredPackages.size(); i++)
                    {
                        if (!filteredPackages.get(i).equals(selectedPackages.get(i)))
                        {
                            String json = new Gson().toJson(selectedPackages);
                            prefsEditor.putString("my_saving_array_list", json);
                            prefsEditor.apply();
                            break;
                        }
                    }
                }
                else
                {
                    // For example, if the saved list is ["a","b","c"] and b is no longer
                    // launchable, the selection becomes ["a","c"]. The sizes 3 and 2 differ, so
                    // ["a","c"] is written back.
                    String json = new Gson().toJson(selectedPackages);
                    prefsEditor.putString("my_saving_array_list", json);
                    prefsEditor.apply();
                }
                // Only the local copy is cleared; selectedPackages keeps the restored packages.
                filteredPackages.clear();
            }

            // Copies the repository's installed-app list into a new ArrayList. The label and icon
            // lookups below use the repository made in onCreate.
            appList = new ArrayList<>(new AppInfoRepository(activityRef.get()).getInstalledApps());
            for (int i = 0; i < appList.size(); i++)
            {
                String packageName = appList.get(i).getPackageName();
                String label = appInfoRepository.getAppLabel(packageName);
                Drawable icon = appInfoRepository.getAppIcon(packageName);
                appLabels.add(label);
                appIcons.add(icon);
                appPackages.add(packageName);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * Emits a single empty string and completes, so the map step and onNext each run exactly once.
     */
    private Observable<String> createAppSource()
    {
        return Observable.just("");
    }
    /**
     * Gson returns null for a missing (null) string, so callers must handle null as well as an
     * empty list.
     */
    private ArrayList<String> loadSavedPackages()
    {
        String json = prefs.getString("my_saving_array_list", null);
        return new Gson().fromJson(json, new TypeToken<ArrayList<String>>() {}.getType());
    }
    /**
     * True only when the package has a launch intent and that intent resolves to at least one
     * activity with MATCH_DEFAULT_ONLY. Apps without a launcher entry therefore count as not
     * launchable.
     */
    private boolean isAppLaunchable(Context context, String packageName)
    {
        PackageManager pm = context.getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
        if (launchIntent == null) return false;
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(launchIntent, PackageManager.MATCH_DEFAULT_ONLY);
        return !resolveInfos.isEmpty();
    }
    /**
     * Runs through post in onCreate, so the container's layout params are in place by then. With
     * no banner size from the app's ad manager, the container is hidden instead.
     */
    private void loadBannerAd()
    {
        AdSize adSize = CaptureScreenApplication.getInstance().getAdManager().getBannerSize();
        if (adSize != null)
        {
            // The cast requires the container's parent to be a ConstraintLayout. Setting the
            // height to the ad's pixel height reserves its space before the ad arrives.
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) adViewContainer.getLayoutParams();
            params.height = adSize.getHeightInPixels(getApplicationContext());
            adViewContainer.setLayoutParams(params);
            adView = new AdView(getApplicationContext());
            adView.setAdUnitId(getString(R.string.banner_id));
            adView.setAdSize(adSize);
            adView.setAdListener(new BannerAdListener(this));
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
        else
        {
            adViewContainer.setVisibility(View.GONE);
        }
    }
    /**
     * Static nested listener that holds the activity directly and, on load, puts the banner into
     * the container.
     */
    private static class BannerAdListener extends AdListener
    {
        final ApplicationListActivity activity;

        BannerAdListener(ApplicationListActivity activity)
        {
            this.activity = activity;
        }

        @Override
        public void onAdLoaded()
        {
            super.onAdLoaded();
            // Clears anything already in the container so the banner is its only child when it
            // slides in.
            activity.adViewContainer.removeAllViews();
            Animation slideDown = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.banner_slide_down);
            activity.adView.setVisibility(View.INVISIBLE);
            activity.adViewContainer.addView(activity.adView);
            activity.adView.setVisibility(View.VISIBLE);
            activity.adView.startAnimation(slideDown);
        }


    }

    private void onBackClicked(View view) {
        try {
            onBackPressed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only starts the bounce. Saving and leaving happen in the animation listener's
     * onAnimationEnd, so they wait for the animation to finish.
     */
    private void onDoneClicked(View view) {
        try {
            doneButton.startAnimation(bounceAnimation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_application_list);
        try
        {
            activityRef = new WeakReference<>(this);
            // On the first launch, the splash is opened and this screen finishes. The flag is
            // cleared only after both calls return, so this redirect happens once.
            if (AppConfig.showSplash)
            {
                try
                {
                    startActivity(new Intent(getApplicationContext(), SplashActivity.class));
                    finish();
                    AppConfig.showSplash = false;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            progressBar = findViewById(R.id.progressBar);

            prefs = PreferenceManager.getDefaultSharedPreferences(ApplicationListActivity.this);
            // A single editor is kept and reused by loadApps and savePackageSelection, and each
            // write is followed by apply.
            prefsEditor = prefs.edit();

            // Banner Ad Load
            adViewContainer = findViewById(R.id.ad_view_container);
            // post defers the ad setup until after the view has been laid out.
            adViewContainer.post(this::loadBannerAd);
            //Initialize on back button
            findViewById(R.id.back).setOnClickListener(this::onBackClicked);
            // Get Intent extra
            Intent intent = getIntent();
            // This extra may be absent. fromSource is then null, and done returns RESULT_OK like
            // any caller other than the service.
            fromSource = intent.getStringExtra("from");
            appsRecyclerView = findViewById(R.id.apps_list_recycler_view);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);
            appsRecyclerView.setLayoutManager(layoutManager);
            appInfoRepository = new AppInfoRepository(activityRef.get());
            loadInstalledApps();
            doneButton = findViewById(R.id.img_done_apps_save);
            bounceAnimation = AnimationUtils.loadAnimation(activityRef.get(), R.anim.btn_bounce);
            doneButton.setOnClickListener(this::onDoneClicked);
            // The selection is saved once the done button's bounce animation ends
            bounceAnimation.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {

                }
                @Override
                public void onAnimationEnd(Animation animation)
                {
                    try
                    {
                        savePackageSelection();
                        loadSavedPackages();
                        // When opened from the service, the main screen is started in a new task
                        // with any existing task cleared, with the "from_apps_activity" extra. For
                        // any other "from" value, or none, the result is set instead.
                        if ("fromService".equals(fromSource))
                        {
                            Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                            mainIntent.putExtra("from_apps_activity", "apps_activity");
                            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(mainIntent);
                        }
                        else
                        {
                            // Returns the intent this screen was started with as the result data.
                            setResult(Activity.RESULT_OK, getIntent());
                        }

                        finish();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {

                }
            });


        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }
    /**
     * Writes only the ticked packages that are still launchable. It then refills selectedPackages
     * with that filtered list, keeping the same list object the adapter was given. Any exception
     * is printed and nothing further is saved.
     */
    private void savePackageSelection() {
        try {
            ArrayList<String> filteredPackages = new ArrayList<>();

            for (String packageName : selectedPackages) {
                if (isAppLaunchable(getApplicationContext(), packageName)) {
                    filteredPackages.add(packageName);
                }
            }

            String json = new Gson().toJson(filteredPackages);
            prefsEditor.putString("my_saving_array_list", json);
            prefsEditor.apply();

            selectedPackages.clear();
            selectedPackages.addAll(filteredPackages);
            filteredPackages.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onSelectionChanged(String appPackage,int flag)
    {
        try
        {
            // Flag 47 adds the package to the selection, any other value removes it
            if (flag == 47)
            {
                // ArrayList allows duplicates, so adding a package already present stores it
                // twice, and remove drops only its first occurrence.
                selectedPackages.add(appPackage);
            }
            else
            {
                selectedPackages.remove(appPackage);
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        try
        {
            // Marks the screen as no longer active, just as onPause does.
            SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(ApplicationListActivity.this);
            SharedPreferences.Editor editor = sharedPreference.edit();
            editor.putBoolean("isActive", false);
            editor.apply();
            // Cancels the app-loading stream so that onNext cannot touch views after destruction.
            disposables.dispose();
            if (activityRef != null)
            {
                activityRef.clear();
                activityRef = null;
            }
            if (adViewContainer != null) {
                adViewContainer.removeAllViews();
            }
            if (adView != null) {
                // Destroys the banner and drops the reference, so a late onAdLoaded finds no view.
                adView.destroy();
                adView = null;
            }


        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }
    @Override
    protected void onPause()
    {
        try
        {
            // "isActive" is false from pause until the next resume.
            super.onPause();
            SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(ApplicationListActivity.this);
            SharedPreferences.Editor editor = sharedPreference.edit();
            editor.putBoolean("isActive", false);
            editor.apply();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        try
        {
            SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(ApplicationListActivity.this);
            SharedPreferences.Editor editor = sharedPreference.edit();
            // Records that the screen is in the foreground.
            editor.putBoolean("isActive", true);
            editor.apply();
            // Closes the screen while the splash flag is still set.
            if (AppConfig.showSplash)
            {
                finish();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }


    }
}
