package kr.ixtevio.lib.zoneplayer.util;

import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * A Handler of the current thread's looper that holds its owner weakly, so a pending message
 * does not keep an activity or a service alive.
 */
public class WeakHandler<T> extends Handler {
    private final WeakReference<T> mOwner;

    public WeakHandler(T owner) {
        mOwner = new WeakReference<>(owner);
    }

    public T getOwner() {
        return mOwner.get();
    }
}
