/*
 * Static pass-throughs that forward each call unchanged to the given activity and return its
 * result. Most overloads call the three-argument registerReceiver, which takes export flags, and
 * three methods forward the runtime permission calls on TrainSoundsActivity. The activity's
 * declared type picks the overload at compile time.
 */
package com.zalveza.ian.zalveza;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

public final class ActivityApiHelper {

    /**
     * Returns what the activity's registerReceiver returns: the first sticky broadcast matching
     * the filter, or null if there is none. The other registerReceiver overloads behave the same
     * way.
     */
    public static Intent registerReceiver(ZalveZaHomeActivity activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }

    public static Intent registerReceiver(MultiRecyclerControlActivity activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }

    public static Intent registerReceiver(SliderControlActivity activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }

    public static Intent registerReceiver(TrainAutoControlActivity activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }

    public static Intent registerReceiver(TrainControlActivity activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }

    public static Intent registerReceiver(TrainGraphActivity activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }

    public static Intent registerReceiver(DualControlActivity activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }

    public static Intent registerReceiver(LayoutAuxiliariesActivity activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }

    /**
     * The user's answer comes back later through the activity's onRequestPermissionsResult with
     * the same reqCode, not from this call.
     */
    public static void requestPermissions(TrainSoundsActivity activity, String[] permissions, int reqCode) {
        activity.requestPermissions(permissions, reqCode);
    }

    public static boolean shouldShowRequestPermissionRationale(TrainSoundsActivity activity, String permissions) {
        return activity.shouldShowRequestPermissionRationale(permissions);
    }

    /**
     * Yields PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for the single permission
     * named.
     */
    public static int checkSelfPermission(TrainSoundsActivity activity, String permissions) {
        return activity.checkSelfPermission(permissions);
    }

}
