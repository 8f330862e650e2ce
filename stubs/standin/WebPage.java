/*
 * Stand-in for the page side of the app's web view, which Robolectric does not have: it keeps every
 * script the bridge evaluates (its replies to the page, in order), names an installed WebView
 * package, and hands out an inert ServiceWorkerController. Registered in robolectric.properties.
 */
package standin;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

public final class WebPage {
  private static final List<String> scripts = new ArrayList<>();

  private WebPage() {}

  /** The scripts evaluated since the last call, oldest first. */
  public static synchronized List<String> takeScripts() {
    List<String> taken = new ArrayList<>(scripts);
    scripts.clear();
    return taken;
  }

  private static synchronized void record(String script) {
    scripts.add(script);
  }

  @Implements(WebView.class)
  public static class View extends ShadowWebView {
    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
      PackageInfo info = new PackageInfo();
      info.packageName = "com.google.android.webview";
      info.versionName = "131.0.6778.200";
      return info;
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      record(script);
      super.evaluateJavascript(script, callback);
    }
  }

  @Implements(ServiceWorkerController.class)
  public static class ServiceWorkers {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }
}
