/*
 * Stand-in for DSBridge's DWebView: a WebView through which a page calls Java objects registered
 * with addJavascriptObject(object, namespace).
 *
 * The page reaches them through the one JavaScript interface this view adds, "_dsbridge":
 *   var ret = JSON.parse(_dsbridge.call("request.post", JSON.stringify({data: {...}, _dscbstub: "cb1"})));
 * - The first argument is "namespace.method" (no dot: namespace ""). Only methods annotated with
 *   @JavascriptInterface are found.
 * - The second is a JSON object: "data" is handed to the method as it parses (a JSONObject,
 *   JSONArray, String, number or boolean; "" when absent); "_dscbstub" names a global page
 *   function for asynchronous results.
 * - A method with two parameters gets a CompletionHandler as its second; complete(value) runs
 *   window[_dscbstub](value) in the page (value as JSON) on the main thread.
 * - call returns {"code":0,"data":<return value>} or {"code":-1,"message":"..."} as a JSON string.
 */
package wendu.dsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class DWebView extends WebView {
    private static final String TAG = "DWebView";
    private final Map<String, Object> javaScriptNamespaceInterfaces = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public DWebView(Context context) {
        super(context);
        init();
    }

    public DWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        super.addJavascriptInterface(new Bridge(), "_dsbridge");
    }

    public void addJavascriptObject(Object object, String namespace) {
        if (namespace == null) {
            namespace = "";
        }
        if (object != null) {
            javaScriptNamespaceInterfaces.put(namespace, object);
        }
    }

    /** The object the page sees as "_dsbridge". */
    public final class Bridge {
        @JavascriptInterface
        public String call(String methodName, String argJson) {
            int dot = methodName.lastIndexOf('.');
            String namespace = dot < 0 ? "" : methodName.substring(0, dot);
            String name = methodName.substring(dot + 1);
            Object target = javaScriptNamespaceInterfaces.get(namespace);
            if (target == null) {
                return error("namespace not found: " + namespace);
            }
            Object data = "";
            String callback = null;
            try {
                JSONObject arg = new JSONObject(argJson == null || argJson.isEmpty() ? "{}" : argJson);
                if (arg.has("data") && !arg.isNull("data")) {
                    data = arg.get("data");
                }
                callback = arg.optString("_dscbstub", null);
            } catch (JSONException e) {
                return error("argument is not JSON: " + e.getMessage());
            }
            for (Method method : target.getClass().getMethods()) {
                if (!method.getName().equals(name) || !method.isAnnotationPresent(JavascriptInterface.class)) {
                    continue;
                }
                try {
                    Object ret;
                    if (method.getParameterTypes().length == 2) {
                        ret = method.invoke(target, data, completionHandler(callback));
                    } else if (method.getParameterTypes().length == 1) {
                        ret = method.invoke(target, data);
                    } else {
                        continue;
                    }
                    JSONObject result = new JSONObject();
                    result.put("code", 0);
                    result.put("data", JSONObject.wrap(ret));
                    return result.toString();
                } catch (InvocationTargetException e) {
                    Log.e(TAG, "call " + methodName, e.getCause());
                    return error(String.valueOf(e.getCause()));
                } catch (IllegalAccessException | IllegalArgumentException | JSONException e) {
                    Log.e(TAG, "call " + methodName, e);
                    return error(e.toString());
                }
            }
            return error("method not found: " + methodName);
        }
    }

    private CompletionHandler<Object> completionHandler(final String callback) {
        return new CompletionHandler<Object>() {
            @Override
            public void complete(Object retValue) {
                if (callback == null || callback.isEmpty()) {
                    return;
                }
                Object json = JSONObject.wrap(retValue);
                String value = json instanceof String ? JSONObject.quote((String) json) : String.valueOf(json);
                final String script = "window[" + JSONObject.quote(callback) + "](" + value + ")";
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        evaluateJavascript(script, null);
                    }
                });
            }
        };
    }

    private static String error(String message) {
        JSONObject result = new JSONObject();
        try {
            result.put("code", -1);
            result.put("message", message);
        } catch (JSONException ignored) {
        }
        return result.toString();
    }
}
