package kr.ixtevio.lib.zoneplayer.util;

import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * A Handler on the looper of the thread that creates it, holding its owner weakly so that
 * pending messages do not keep the owner alive.
 */
public abstract class WeakHandler<T> extends Handler {

    private final WeakReference<T> mOwner;

    public WeakHandler(T owner) {
        super();
        mOwner = new WeakReference<>(owner);
    }

    public T getOwner() {
        return mOwner.get();
    }
}
