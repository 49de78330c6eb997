package com.eldeto.core.frame.app;

import android.content.AsyncTaskLoader;
import android.content.Context;

/**
 * An AsyncTaskLoader that keeps its last result: started with a result it delivers it again,
 * else it loads.
 */
public abstract class AsyncLoaderCompati<T> extends AsyncTaskLoader<T> {

    private T mData;

    public AsyncLoaderCompati(Context context) {
        super(context);
    }

    /**
     * The last result, or null before the first load.
     */
    public T getData() {
        return mData;
    }

    @Override
    public void deliverResult(T data) {
        if (isReset()) {
            return;
        }
        mData = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mData != null) {
            deliverResult(mData);
        } else {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        mData = null;
    }
}
