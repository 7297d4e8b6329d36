package com.galtenex.lmsapp.jsruntime;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for React Native's JavaScript runtime, which cannot run on the JVM. It is the React
 * context that loading the JS bundle would give: every call from Java into a JS module (device
 * events, headless tasks, CatalystInstance.callFunction) is kept, in order, for the JS app's side
 * to read.
 */
public class JsRuntime extends ReactApplicationContext {
    private final List<Object[]> calls = new ArrayList<>();

    public JsRuntime(Context context) {
        super(context);
    }

    @Override
    public <T extends JavaScriptModule> T getJSModule(Class<T> module) {
        return module.cast(Proxy.newProxyInstance(module.getClassLoader(), new Class<?>[]{module},
                (proxy, method, args) -> {
                    calls.add(new Object[]{module.getSimpleName(), method.getName(), args});
                    return null;
                }));
    }

    @Override
    public CatalystInstance getCatalystInstance() {
        return (CatalystInstance) Proxy.newProxyInstance(CatalystInstance.class.getClassLoader(),
                new Class<?>[]{CatalystInstance.class}, (proxy, method, args) -> {
                    if (method.getName().equals("callFunction")) {
                        calls.add(new Object[]{args[0], args[1],
                                ShadowWritableNativeArray.values(args[2]).toArray()});
                    }
                    return null;
                });
    }

    @Override
    public boolean hasActiveReactInstance() {
        return true;
    }

    /**
     * Makes this the current React context of the host's instance manager, as loading the bundle
     * does.
     */
    public JsRuntime attachTo(ReactInstanceManager manager) throws ReflectiveOperationException {
        Field current = ReactInstanceManager.class.getDeclaredField("mCurrentReactContext");
        current.setAccessible(true);
        current.set(manager, this);
        return this;
    }

    /**
     * The argument lists of the calls made so far to one method of one JS module.
     */
    public List<List<Object>> calls(String module, String method) {
        List<List<Object>> found = new ArrayList<>();
        for (Object[] call : calls) {
            if (call[0].equals(module) && call[1].equals(method)) {
                found.add(Arrays.asList((Object[]) call[2]));
            }
        }
        return found;
    }
}
