/*
 * Builds the test's view of the React Native side: the MainApplication that Robolectric created
 * from the manifest, a JsRuntime bound to it, and the modules LmsAppPackage creates with that
 * runtime as their context. Tests build one first, fetch modules by class with module, and drive
 * posted or delayed work with idleFor.
 */
package com.galtenex.lmsapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.galtenex.lmsapp.jsruntime.JsRuntime;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the React Native host in tests: the app started from its manifest, the JS runtime
 * stand-in, and the modules that MainApplication's package makes for it.
 */
public class AppHost {
    public final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    public final JsRuntime js = new JsRuntime(app);
    public final List<NativeModule> modules = new ArrayList<>();

    public AppHost() {
        // Reads the package list through MainApplication's host and instance manager, so only
        // modules from LmsAppPackage are kept and core modules are absent.
        for (ReactPackage reactPackage : app.getReactNativeHost().getReactInstanceManager().getPackages()) {
            if (reactPackage instanceof LmsAppPackage) {
                // The runtime is passed as the React context, so the calls these modules make into
                // JS are recorded in js, where tests read them.
                modules.addAll(reactPackage.createNativeModules(js));
            }
        }
    }

    /**
     * Returns the first module of that type. If there is none, it fails the test with the class
     * name instead of returning null.
     */
    public <T> T module(Class<T> type) {
        for (NativeModule module : modules) {
            if (type.isInstance(module)) {
                return type.cast(module);
            }
        }
        throw new AssertionError(type.getName());
    }

    public static void idleFor(long millis) {
        // Moves the main looper clock by millis and runs what becomes due; idleFor(0) runs only
        // tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
