package com.cyvinia.lelepons;

import android.os.Environment;

/**
 * Where and whether tracks can be cached.
 */
public final class CachePreferences
{
    /** True when shared storage is mounted writable, which holds the cache folder. */
    public static boolean isCacheAvailable()
    {
        // A read-only mount reports a different state, so it counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
