/*
 * Wraps ContentObserver registration on a Context's ContentResolver for one or several Uris, with
 * an option to fire the callback at once after registering. All change callbacks end in
 * onChange(boolean, Uri), which subclasses override. The one-argument form is final and passes a
 * null Uri.
 */
package com.norbelor.lib.content;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

public abstract class MyContentObserver extends ContentObserver {

    public MyContentObserver(Handler handler) {
        super(handler);
    }

    public void observe(Context context, Uri uri) {
        observe(context, uri, false, false);
    }

    /**
     * The API 16 annotation covers dispatchChange with a Uri. A failed registration is ignored,
     * yet the immediate dispatch still happens.
     */
    @TargetApi(16)
    public void observe(Context context, Uri uri, boolean notifyForDescendents, boolean notifyChangeNow) {
        ContentResolver cr = context.getContentResolver();
        try {
            cr.registerContentObserver(uri, notifyForDescendents, this);
        } catch (Throwable ignored) {}
        if (notifyChangeNow) {
            dispatchChange(true, uri);
        }
    }

    public void observe(Context context, Uri[] uris) {
        observe(context, uris, false, false);
    }

    @TargetApi(16)
    public void observe(Context context, Uri[] uris, boolean notifyForDescendents, boolean notifyChangeNow) {
        ContentResolver cr = context.getContentResolver();
        // Each Uri gets its own registration of this same observer. With notifyChangeNow, each one
        // also gets its own immediate callback.
        for (Uri uri : uris) {
            try {
                cr.registerContentObserver(uri, notifyForDescendents, this);
            } catch (Throwable ignored) {}
            if (notifyChangeNow) {
                dispatchChange(true, uri);
            }
        }
    }

    /**
     * One unregister call removes this observer from every Uri it was registered for.
     */
    public void unobserve(Context context) {
        try {
            ContentResolver cr = context.getContentResolver();
            cr.unregisterContentObserver(this);
        } catch (Throwable ignored) {}
    }

    public final void onChange(boolean selfChange) {
        onChange(selfChange, null);
    }

    public void onChange(boolean selfChange, Uri uri) {}
}
