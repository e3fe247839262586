/*
 * Fetches the advertising id and the limit-ad-tracking flag by binding to the system
 * advertising-id service and making raw binder transactions. getInfo checks that the providing
 * package is installed, binds, waits for the connection callback to hand over the binder, makes
 * two calls through transact, and then unbinds. ServiceConnection callbacks arrive on the main
 * thread and pass the binder through a one-slot queue, so waiting on that queue from the main
 * thread would block the callback it waits for.
 */
package com.pelrorio.adman;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Reads the advertising id from Google Play services' advertising-id service. Blocks, so it must
 * not run on the main thread. Throws where Google Play services is not installed.
 */
public class AdvertisingClient {

    private static final String GMS_PACKAGE = "com.google.android.gms";
    private static final String SERVICE_ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String INTERFACE_TOKEN = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    public static AdvertisingInfo getInfo(Context context) throws Exception {
        // Throws NameNotFoundException at once where the package is missing.
        context.getPackageManager().getPackageInfo(GMS_PACKAGE, 0);

        // With capacity one, only the first binder is kept, and offer drops any later one instead
        // of blocking the callback.
        final BlockingQueue<IBinder> binders = new LinkedBlockingQueue<>(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binders.offer(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        Intent intent = new Intent(SERVICE_ACTION).setPackage(GMS_PACKAGE);
        // False means the intent matched no service that could be bound.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IOException("Advertising id service not available");
        }
        try {
            // Waits up to ten seconds; null means the callback never came, and the finally block
            // still unbinds.
            IBinder binder = binders.poll(10, TimeUnit.SECONDS);
            if (binder == null) {
                throw new TimeoutException("Advertising id service not connected");
            }
            Parcel reply = transact(binder, 1, false);
            String id = reply.readString();
            // Each reply is recycled here once read, because transact leaves the reply to the
            // caller.
            reply.recycle();
            reply = transact(binder, 2, true);
            // A nonzero int means tracking is limited.
            boolean limitAdTracking = reply.readInt() != 0;
            reply.recycle();
            return new AdvertisingInfo(id, limitAdTracking);
        } finally {
            // Runs on success and on every exception thrown after the bind succeeded.
            context.unbindService(connection);
        }
    }

    // Calls one method of the service (1 getId, 2 isLimitAdTrackingEnabled(true)) and returns its
    // reply, positioned after the exception header.
    private static Parcel transact(IBinder binder, int code, boolean withArgument) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The service checks this token against its interface descriptor before it handles the
            // call.
            data.writeInterfaceToken(INTERFACE_TOKEN);
            if (withArgument) {
                // Booleans travel over binder as ints, so true is written as 1.
                data.writeInt(1);
            }
            binder.transact(code, data, reply, 0);
            // Rethrows as a local exception any exception the service wrote into the reply.
            reply.readException();
            return reply;
        } finally {
            // Only the request parcel is recycled here; the reply is still in use by the caller.
            data.recycle();
        }
    }

    /**
     * Value returned by getInfo; id is whatever readString gave, which may be null.
     */
    public static class AdvertisingInfo {
        private final String id;
        private final boolean limitAdTracking;

        AdvertisingInfo(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTracking() {
            return limitAdTracking;
        }
    }
}
