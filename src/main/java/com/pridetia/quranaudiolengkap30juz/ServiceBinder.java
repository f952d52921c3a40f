package com.pridetia.quranaudiolengkap30juz;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder AudioService and AudioCacheService return from onBind. A client reads the service
 * through serviceRef.get(); the reference is weak so a bound client never keeps a destroyed
 * service alive, and get() may therefore yield null.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
