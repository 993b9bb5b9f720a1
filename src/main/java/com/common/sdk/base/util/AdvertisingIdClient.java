/*
 * Reads the advertising ID and the limit-ad-tracking flag by binding to the Play services
 * advertising ID service and sending raw binder transactions. getAdvertisingIdInfo binds, then
 * blocks until the connection callback hands over the binder. It makes two calls through call()
 * and unbinds whether those succeed or fail. The wait can last up to five seconds, so the caller
 * must be off the main thread.
 */
package com.common.sdk.base.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 通过 Google Play 服务的广告 ID 服务读取 gaid，不能在主线程调用
 */
public class AdvertisingIdClient {
    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    /**
     * These are the transaction codes passed to transact; call() writes the DESCRIPTOR interface
     * token before each one.
     */
    private static final int GET_ID = 1;
    private static final int IS_LIMIT_AD_TRACKING_ENABLED = 2;
    /**
     * This is the longest wait for onServiceConnected before the read fails with an IOException.
     */
    private static final long TIMEOUT_SECONDS = 5;

    public static final class AdInfo {
        private final String advertisingId;
        private final boolean limitAdTrackingEnabled;

        AdInfo(String advertisingId, boolean limitAdTrackingEnabled) {
            this.advertisingId = advertisingId;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return advertisingId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }

    public static AdInfo getAdvertisingIdInfo(Context context) throws Exception {
        // Service connection callbacks are delivered on the main thread. Blocking that thread in
        // poll would keep the binder from ever arriving, so every call would time out.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        }
        // The queue holds one item because only one binder is needed; offer drops a second binder
        // instead of blocking the callback.
        final LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<>(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (service != null) {
                    binders.offer(service);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        // bindService returns false when nothing was bound, for example when Play services is
        // missing. The method then throws before the try block, so no unbind runs.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IOException("Google Play services not available");
        }
        try {
            // A null result means no binder arrived within TIMEOUT_SECONDS.
            IBinder binder = binders.poll(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (binder == null) {
                throw new IOException("Google Play services not connected");
            }
            Parcel reply = call(binder, GET_ID);
            String id = reply.readString();
            // Each reply parcel returned by call() belongs to the caller and is recycled once its
            // value has been read.
            reply.recycle();
            reply = call(binder, IS_LIMIT_AD_TRACKING_ENABLED);
            boolean limitAdTracking = reply.readInt() != 0;
            reply.recycle();
            return new AdInfo(id, limitAdTracking);
        } finally {
            // This runs on success, on timeout and on a failed transaction alike, so the
            // connection does not stay bound after the method returns or throws.
            context.unbindService(connection);
        }
    }

    /**
     * Sends one transaction and returns the reply positioned after its exception header.
     * readException throws if the service reported an exception, so callers only ever read result
     * values.
     */
    private static Parcel call(IBinder binder, int code) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        if (code == IS_LIMIT_AD_TRACKING_ENABLED) {
            data.writeInt(1);
        }
        binder.transact(code, data, reply, 0);
        data.recycle();
        reply.readException();
        return reply;
    }
}
