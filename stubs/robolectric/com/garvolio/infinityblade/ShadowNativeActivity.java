// Stand-in for the engine's native library: under Robolectric, NativeActivity.onCreate would load
// the engine's .so, so this shadow runs Activity.onCreate alone and the engine never starts.
package com.garvolio.infinityblade;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        // Unlike Android's NativeActivity.onCreate, this skips its own setup too: the window's
        // surface and input queue are never handed to native code, so the window behaves as a
        // plain Activity's.
        reflector(ActivityReflector.class, realActivity).onCreate(savedInstanceState);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}
