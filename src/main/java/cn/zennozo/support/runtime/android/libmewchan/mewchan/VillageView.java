/*
 * Keeps the launch screen in the activity's content: a LoadingView fills the frame until
 * hideLaunchScreen() detaches it. The colour setters forward to whichever LoadingView is current.
 * getLoadingView() still returns the view after it has been detached.
 */
package cn.zennozo.support.runtime.android.libmewchan.mewchan;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The activity's content: shows a LoadingView as its launch screen until hideLaunchScreen().
 */
public class VillageView extends FrameLayout {

    /**
     * What hosts the village; VillageActivity is one.
     */
    public interface Delegate {
    }

    private LoadingView loadingView;
    private Delegate delegate;

    public VillageView(Context context) {
        super(context);
        loadingView = new LoadingView(context);
        addView(loadingView);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public LoadingView getLoadingView() {
        return loadingView;
    }

    /**
     * Swaps the launch screen in place; colours set earlier stay on the old view, so set them
     * again after swapping.
     */
    public void setLoadingView(LoadingView loadingView) {
        removeView(this.loadingView);
        this.loadingView = loadingView;
        addView(loadingView);
    }

    public void setNormalColor(int color) {
        loadingView.setNormalColor(color);
    }

    public void setErrorColor(int color) {
        loadingView.setErrorColor(color);
    }

    public void hideLaunchScreen() {
        removeView(loadingView);
    }
}
