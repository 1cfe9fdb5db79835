package com.galvozo.myspecs.ui.activities;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.galvozo.myspecs.R;
import com.galvozo.myspecs.persistence.firebase.PrefsFirebase;
import com.galvozo.myspecs.persistence.firebase.TracksFirebase;
import com.galvozo.myspecs.ui.BaseUI;
import com.galvozo.myspecs.ui.adapters.BaseAdapter;
import com.galvozo.myspecs.ui.adapters.ContentAdapter;
import com.galvozo.myspecs.ui.models.Base;
import com.galvozo.utils.Config;
import com.galvozo.utils.PreferenceUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.squareup.picasso.PicassoProvider;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;

import ss.com.bannerslider.Slider;

/**
 * Base of every screen: night mode from the prefs, Picasso's context, the slider's image loader, sync of prefs and tracks for a signed-in user,
 * and the list screen (activity_base) that the detail activities show through baseUI.
 */
public class BaseActivity<T extends Base> extends AppCompatActivity implements BaseUI.Caller<T> {

    protected final CompositeDisposable compositeDisposable = new CompositeDisposable();
    protected final BaseUI<T> baseUI = new BaseUI<>(this, this, this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppCompatDelegate.setDefaultNightMode(PreferenceUtils.getInstance(this).getNightMode());
        super.onCreate(savedInstanceState);
        // Picasso takes its context from its provider, which a host without the merged manifest never starts.
        new PicassoProvider().attachInfo(getApplicationContext(), null);
        Slider.init(Config::loadImg);
        // Both return at once when no user is signed in.
        FirebaseAuth auth = FirebaseAuth.getInstance();
        new PrefsFirebase(this, auth).sync();
        new TracksFirebase(this, auth).sync();
    }

    /**
     * Shows activity_base: the toolbar titled by the "title" extra over the list.
     */
    protected void setUpList() {
        setContentView(R.layout.activity_base);
        setSupportActionBar(findViewById(R.id.toolbar));
        setTitle(getIntent().getStringExtra("title"));
        baseUI.onCreateView(findViewById(R.id.swipe_container));
    }

    @Override
    protected void onDestroy() {
        compositeDisposable.dispose();
        super.onDestroy();
    }

    @Override
    public void onLoaded(List<T> baseList) {
    }

    @Override
    public Single<List<T>> loadCache() {
        return Single.fromCallable(ArrayList::new);
    }

    @Override
    public List<T> loadServer() throws Throwable {
        return new ArrayList<>();
    }

    @Override
    public Completable insertCache(List<T> list) {
        return Completable.complete();
    }

    @Override
    public Completable deleteCache(List<T> list) {
        return Completable.complete();
    }

    @Override
    public void onItemClick(View view, int pos, T item) {
    }

    @Override
    public void onItemLongClick(View view, int pos, T item) {
    }

    @Override
    public boolean canLoadMore() {
        return false;
    }

    @Override
    public boolean isGrid() {
        return false;
    }

    @Override
    public BaseAdapter getAdapter() {
        return new ContentAdapter(this, compositeDisposable);
    }
}
