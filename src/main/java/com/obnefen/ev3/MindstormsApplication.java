/*
 * Sets up application-wide services when the process starts: Flurry analytics is configured and
 * started, receiver registration is delegated to an external registrator class found by name at
 * runtime, and lifecycle callbacks are installed that log activity creation and destruction. The
 * build variant is told apart only by comparing the package name with fixed ids, which decides
 * verbose logging and the Flurry key. Each reflective helper obtains the registrator singleton
 * through getRegistratorInstance and invokes a public method that takes a Context with the
 * application context. Any failure in these steps is logged and swallowed, so onCreate always
 * completes.
 */
package com.obnefen.ev3;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.lang.reflect.Method;

public class MindstormsApplication extends Application {

    /**
     * Passed to FlurryAgent.init only when isDev() matches; every other package name, daily
     * included, gets the production key below.
     */
    private static final String FLURRY_API_KEY_DEV = "YOUR_FLURRY_DEV_API_KEY";
    private static final String FLURRY_API_KEY_PROD = "YOUR_FLURRY_PROD_API_KEY";

    private static final String TAG = "MindstormsApplication";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");

        // Verbose Flurry logging is enabled only for the dev and daily package names; any other id
        // keeps Flurry's default logging.
        if (isDev() || isDaily()) {
            FlurryAgent.setLogEnabled(true);
            FlurryAgent.setLogLevel(Log.VERBOSE);
        }

        // Exception capture and event logging are configured before FlurryAgent.init starts the
        // agent with the key chosen by apiKey().
        FlurryAgent.setCaptureUncaughtExceptions(true);
        FlurryAgent.setLogEvents(true);
        FlurryAgent.init(this, apiKey());

        // Runs after Flurry init; if the registrator class or method is absent, the failure is
        // only logged and startup continues.
        registerReceivers();

        registerActivityLifecycleCallbacks(getCallbackImpl());
    }

    /**
     * Only isDev() is checked here, so the daily variant falls into the production branch.
     */
    private String apiKey() {
        String apiKey;
        if (isDev()) {
            Log.d(TAG, "Using Flurry development API key");
            apiKey = FLURRY_API_KEY_DEV;
        } else {
            Log.d(TAG, "Using Flurry production API key");
            apiKey = FLURRY_API_KEY_PROD;
        }

        return apiKey;
    }

    private boolean isDev() {

        String currentApplicationId = getPackageName();

        // Exact, case-sensitive string match; any other package name returns false.
        return currentApplicationId.equals("com.alnolin.mindstorms.ev3programmer.dev");
    }

    private boolean isDaily() {

        String currentApplicationId = getPackageName();

        return currentApplicationId.equals("com.alnolin.mindstorms.ev3programmer.daily");
    }

    /*
     * Calls registerForegroundReceivers on the EV3 receiver registrator through reflection.
     */
    private void registerForegroundReceivers() {
        // The catch covers ClassNotFoundException, NoSuchMethodException and
        // InvocationTargetException alike, so none of them escapes to the caller.
        try {
            Object registrator = getRegistratorInstance();

            // getMethod finds only public methods, inherited ones included, whose single parameter
            // type is exactly Context.
            Method registerMethod = registrator.getClass().getMethod("registerForegroundReceivers", Context.class);
            registerMethod.invoke(registrator, getApplicationContext());

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /*
     * Calls unregisterForegroundReceivers on the EV3 receiver registrator through reflection.
     */
    private void unregisterForegroundReceivers() {
        try {
            Object registrator = getRegistratorInstance();

            Method unregisterMethod = registrator.getClass().getMethod("unregisterForegroundReceivers", Context.class);
            unregisterMethod.invoke(registrator, getApplicationContext());

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /*
     * Calls registerReceivers on the EV3 receiver registrator through reflection.
     */
    private void registerReceivers() {
        try {
            Object registrator = getRegistratorInstance();

            Method registerMethod = registrator.getClass().getMethod("registerReceivers", Context.class);
            registerMethod.invoke(registrator, getApplicationContext());

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /*
     * Calls unregisterReceivers on the EV3 receiver registrator through reflection.
     */
    private void unregisterReceivers() {
        try {
            Object registrator = getRegistratorInstance();

            Method unregisterMethod = registrator.getClass().getMethod("unregisterReceivers", Context.class);
            unregisterMethod.invoke(registrator, getApplicationContext());

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

    }

    /**
     * The class is loaded by name, so this code compiles without it; getInstance must take no
     * arguments, and invoking it with a null receiver requires it to be static.
     */
    private Object getRegistratorInstance() throws Exception {

        String registratorClassName = "com.alnolin.lms.ev3.retail.bluetooth.EV3BroadcastReceiverRegistrator";

        Class<?> registratorClazz = Class.forName(registratorClassName);
        Method getInstanceMethod = registratorClazz.getDeclaredMethod("getInstance");

        return getInstanceMethod.invoke(null);
    }

    /**
     * Only creation and destruction are logged; the other hooks are intentionally empty overrides
     * required by the interface.
     */
    private ActivityLifecycleCallbacks getCallbackImpl() {

        return new ActivityLifecycleCallbacks() {

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Log.d(TAG, "onActivityDestroyed: " + activity);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                Log.d(TAG, "onActivityCreated: " + activity);
            }
        };
    }

}
