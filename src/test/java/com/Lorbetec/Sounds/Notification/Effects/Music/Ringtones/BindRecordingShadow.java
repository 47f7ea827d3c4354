package com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's part: Robolectric records every bind intent as a started service too. This
 * notes each intent bound, by identity and count, so that the host hands none of them to
 * onStartCommand, however soon the binding goes. Registered in robolectric.properties.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class BindRecordingShadow extends ShadowContextImpl {
    static final Map<Intent, Integer> BOUND = new IdentityHashMap<>();
    /**
     * While set, the app's binds wait here, as on a device slow to bind, until release().
     */
    static List<Runnable> held;

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        BOUND.merge(intent, 1, Integer::sum);
        if (held != null && !AppHost.HOLD.equals(intent.getAction())) {
            held.add(() -> super.bindService(intent, connection, flags));
            return true;
        }
        return super.bindService(intent, connection, flags);
    }

    static void release() {
        List<Runnable> binds = held;
        held = null;
        binds.forEach(Runnable::run);
    }

    /**
     * True, and the record taken, when this intent object was bound.
     */
    static boolean takeBind(Intent intent) {
        Integer count = BOUND.remove(intent);
        if (count != null && count > 1) {
            BOUND.put(intent, count - 1);
        }
        return count != null;
    }
}
