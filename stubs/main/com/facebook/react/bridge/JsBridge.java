/*
 * Stand-in for React Native's JS runtime and native bridge (CatalystInstanceImpl and its JNI half),
 * which cannot load on the JVM. It serves the registered native modules, the UIManager and the JS
 * modules to the React context, and plays the JS side: it calls module methods by name, mounts
 * views with props, and prints (and keeps) every line that reaches JS.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.queue.QueueThreadExceptionHandler;
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl;
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIImplementationProvider;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Collects each package's modules and view managers by name, so a later one with the same name
 * replaces the earlier. It then adds a UIManagerModule built from the view managers and
 * initializes every module, and hands the context a CatalystInstance proxy that invoke answers.
 * Unlike the real bridge, no JS runs: JS-module calls, promise results and callbacks become lines
 * in received, and call and mount are driven from Java.
 */
public class JsBridge implements InvocationHandler {
    public final Map<String, NativeModule> modules = new LinkedHashMap<>();
    public final Map<String, ViewManager> viewManagers = new LinkedHashMap<>();
    /** Every line that reached JS, in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private final ReactQueueConfigurationImpl queues;
    private int nextTag = 2;

    public JsBridge(ReactApplicationContext context, List<ReactPackage> packages) {
        queues = ReactQueueConfigurationImpl.create(ReactQueueConfigurationSpec.createDefault(),
                new QueueThreadExceptionHandler() {
                    @Override
                    public void handleException(Exception e) {
                        throw new RuntimeException(e);
                    }
                });
        context.initializeWithInstance((CatalystInstance) Proxy.newProxyInstance(
                CatalystInstance.class.getClassLoader(), new Class<?>[]{CatalystInstance.class}, this));
        for (ReactPackage reactPackage : packages) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                modules.put(module.getName(), module);
            }
            for (ViewManager viewManager : reactPackage.createViewManagers(context)) {
                viewManagers.put(viewManager.getName(), viewManager);
            }
        }
        UIManagerModule uiManager = new UIManagerModule(context,
                new ArrayList<>(viewManagers.values()), new UIImplementationProvider(), -1);
        modules.put(uiManager.getName(), uiManager);
        for (NativeModule module : modules.values()) {
            module.initialize();
        }
    }

    /** The CatalystInstance that the React context holds. */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "getReactQueueConfiguration":
                return queues;
            case "getNativeModules":
                return modules.values();
            case "getNativeModule":
            case "hasNativeModule":
                for (NativeModule module : modules.values()) {
                    if (((Class<?>) args[0]).isInstance(module)) {
                        return method.getName().equals("getNativeModule") ? module : true;
                    }
                }
                return method.getName().equals("getNativeModule") ? null : false;
            case "getJSModule":
                return jsModule((Class<?>) args[0]);
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            case "toString":
                return "JsBridge";
            default:
                // Every other CatalystInstance method does nothing here and gives false or null,
                // so isDestroyed stays false and running or calling into a JS bundle has no
                // effect, unlike the real instance.
                return method.getReturnType() == boolean.class ? false : null;
        }
    }

    private Object jsModule(final Class<?> jsInterface) {
        return Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[]{jsInterface}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getDeclaringClass() == Object.class) {
                    return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : jsInterface.getSimpleName();
                }
                toJs(jsInterface.getSimpleName() + "." + method.getName() + Arrays.deepToString(args));
                return null;
            }
        });
    }

    /** Prints a line that reached JS and keeps it in received. */
    public void toJs(String line) {
        System.out.println("JS <- " + line);
        received.add(line);
    }

    /** Calls a module method by its JS name, as JS would; a Promise or Callback parameter prints what it gets. */
    public void call(String moduleName, String methodName, JSONArray args) throws Exception {
        NativeModule module = modules.get(moduleName);
        if (module == null) {
            throw new IllegalArgumentException("no native module " + moduleName);
        }
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)) {
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                int next = 0;
                for (int i = 0; i < types.length; i++) {
                    if (types[i] == Promise.class) {
                        values[i] = new JsPromise(moduleName + "." + methodName);
                    } else if (types[i] == Callback.class) {
                        values[i] = new JsCallback(moduleName + "." + methodName + " callback " + i);
                    } else {
                        Object value = fromJson(args.opt(next++));
                        values[i] = types[i] == int.class ? ((Number) value).intValue()
                                : types[i] == double.class ? ((Number) value).doubleValue()
                                : types[i] == float.class ? ((Number) value).floatValue() : value;
                    }
                }
                method.setAccessible(true);
                method.invoke(module, values);
                return;
            }
        }
        throw new IllegalArgumentException("no method " + moduleName + "." + methodName);
    }

    /** Creates a view manager's view with JSON props and adds it to the activity's root view. */
    public View mount(Activity activity, ReactApplicationContext context, String viewManagerName, JSONObject props) throws Exception {
        ViewManager viewManager = viewManagers.get(viewManagerName);
        if (viewManager == null) {
            throw new IllegalArgumentException("no view manager " + viewManagerName);
        }
        // Unlike React Native, where JS asks the UIManager to create and tag each view under a
        // root view, the view is made straight from its manager, given an id from nextTag (2, 4,
        // 6, …) and added to the activity's content view.
        View view = viewManager.createView(new ThemedReactContext(context, activity), null);
        view.setId(nextTag);
        nextTag += 2;
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        viewManager.updateProperties(view, new ReactStylesDiffMap((ReadableMap) fromJson(props)));
        return view;
    }

    private static Object fromJson(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            List<Object> keysAndValues = new ArrayList<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                keysAndValues.add(key);
                keysAndValues.add(fromJson(object.get(key)));
            }
            return JavaOnlyMap.of(keysAndValues.toArray());
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(fromJson(((JSONArray) value).get(i)));
            }
            return JavaOnlyArray.from(list);
        }
        return value == JSONObject.NULL ? null : value;
    }

    private class JsPromise implements Promise {
        private final String name;

        JsPromise(String name) {
            this.name = name;
        }

        @Override
        public void resolve(Object value) {
            toJs(name + " resolved: " + value);
        }

        @Override
        public void reject(String code, String message) {
            reject(code, message, null);
        }

        @Override
        public void reject(String code, Throwable e) {
            reject(code, e.getMessage(), e);
        }

        @Override
        public void reject(String code, String message, Throwable e) {
            toJs(name + " rejected: " + (code == null ? "" : code + " ") + message);
        }

        @Override
        public void reject(String message) {
            reject(null, message, null);
        }

        @Override
        public void reject(Throwable reason) {
            reject(null, reason.getMessage(), reason);
        }
    }

    private class JsCallback implements Callback {
        private final String name;

        JsCallback(String name) {
            this.name = name;
        }

        @Override
        public void invoke(Object... args) {
            toJs(name + ": " + Arrays.deepToString(args));
        }
    }
}
