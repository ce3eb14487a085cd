package br.com.elnoza.cartoes;

import android.content.Context;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadows.ShadowWebView;

/**
 * The page's side of the WebView: keeps every script the app evaluates, in order.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {

    public static final List<String> scripts = new ArrayList<>();
    /** Set to have the next WebView built from a bare context fail, as a broken system WebView does. */
    public static boolean broken;

    @RealObject
    private WebView real;

    @Implementation
    protected void __constructor__(Context context) {
        if (broken) {
            broken = false;
            throw new IllegalStateException("no system WebView");
        }
        Shadow.invokeConstructor(WebView.class, real, ClassParameter.from(Context.class, context));
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }
}
