/*
 * The start: runs the app under Robolectric as Android launches it, with the real Capacitor bridge,
 * and plays from standard input the web page that calls AshNative and the device around the app.
 * Each line is one step (see the README):
 *   <method> <json>            a plugin call, posted as Capacitor's native-bridge.js posts it
 *   :pause :resume :destroy    the activity's lifecycle
 *   :wait <minutes>            the clock moves on and due timers run
 *   :result ok <uri> | cancel  the user answers the last sheet or picker started for a result
 *   :read <uri> <file>         the receiving app reads a shared URI into a file
 *   :files                     the files under the app's cache directory
 *   :share-images <uri> ...    another app shares images with SharedImagesActivity
 * After each step it prints every reply the bridge sent to the page, every activity the app
 * started, and any change of the window's FLAG_SECURE.
 */
package com.cyvania.offlinetoolbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.lifecycle.Lifecycle;

import com.getcapacitor.MessageHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import standin.AndroidKeyStoreProvider;
import standin.DocumentStorage;
import standin.WebPage;

@RunWith(RobolectricTestRunner.class)
public class Console {
  private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

  private ActivityController<? extends MainActivity> controller;
  MainActivity activity;
  private WebView webView;
  private Looper bridgeLooper;
  private ShadowActivity.IntentForResult waitingForResult;
  private boolean secure;
  private int callbackCounter;
  File documents;

  public static void main(String[] args) {
    for (Failure failure : JUnitCore.runClasses(Console.class).getFailures()) {
      System.err.println(failure.getTrace());
      System.exit(1);
    }
    System.exit(0);
  }

  @Test
  public void run() throws Exception {
    System.out.println("loaded " + launch(MainActivity.class, new Intent(Intent.ACTION_MAIN)));
    System.out.println("documents " + documents + " (content://" + DocumentStorage.AUTHORITY + "/<name>)");
    BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = input.readLine()) != null; ) {
      if (line.isBlank()) {
        continue;
      }
      try {
        step(line).forEach(System.out::println);
      } catch (Exception error) {
        System.out.println("cannot do: " + line + " (" + error + ")");
      }
      System.out.flush();
    }
  }

  /** Starts the activity as Android launches it and returns the URL its web view loads. */
  String launch(Class<? extends MainActivity> type, Intent intent) throws Exception {
    if (documents == null) {
      AndroidKeyStoreProvider.install();
      documents = Files.createTempDirectory("documents").toFile();
      DocumentStorage.install(documents);
    }
    controller = Robolectric.buildActivity(type, intent).setup();
    activity = controller.get();
    webView = activity.getBridge().getWebView();
    HandlerThread plugins = ReflectionHelpers.getField(activity.getBridge(), "handlerThread");
    bridgeLooper = plugins.getLooper();
    // Plugin work then runs only while the console lets it, so every step ends settled.
    shadowOf(bridgeLooper).pause();
    WebPage.takeScripts();
    return shadowOf(webView).getLastLoadedUrl();
  }

  /** Carries out one line and returns what it printed. */
  List<String> step(String line) throws Exception {
    String[] words = line.trim().split("\\s+", 2);
    String argument = words.length > 1 ? words[1] : "";
    List<String> output = new ArrayList<>();
    switch (words[0]) {
      case ":pause" -> controller.pause();
      case ":resume" -> controller.resume();
      case ":destroy" -> (resumed() ? controller.pause() : controller).stop().destroy();
      case ":wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(Long.parseLong(argument)));
      case ":result" -> answer(argument.split("\\s+"));
      case ":read" -> output.add(read(argument.split("\\s+")));
      case ":files" -> listFiles(output);
      case ":share-images" -> output.add("loaded " + launch(SharedImagesActivity.class, shareImages(argument.split("\\s+"))));
      default -> {
        if (words[0].startsWith(":")) {
          throw new IllegalArgumentException("unknown step " + words[0]);
        }
        post(words[0], new JSONObject(argument.isEmpty() ? "{}" : argument));
      }
    }
    settle();
    report(output);
    return output;
  }

  private boolean resumed() {
    return activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
  }

  private void post(String method, JSONObject options) throws Exception {
    JSONObject message = new JSONObject()
        .put("type", "message")
        .put("callbackId", String.valueOf(++callbackCounter))
        .put("pluginId", "AshNative")
        .put("methodName", method)
        .put("options", options);
    MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    bridge.postMessage(message.toString());
  }

  /** Runs the plugin thread and the main looper until neither has work due. */
  private void settle() {
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    ShadowLooper plugins = shadowOf(bridgeLooper);
    boolean pluginsAlive = bridgeLooper.getThread().isAlive();
    do {
      if (pluginsAlive) {
        plugins.idle();
      }
      main.idle();
    } while (pluginsAlive && !plugins.isIdle());
  }

  private void report(List<String> output) {
    for (String script : WebPage.takeScripts()) {
      if (script.startsWith(FROM_NATIVE)) {
        output.add(script.substring(FROM_NATIVE.length(), script.length() - 1));
      }
    }
    ShadowActivity shadow = shadowOf(activity);
    for (Intent started; (started = shadow.getNextStartedActivity()) != null; ) {
      describe("started ", started, output);
    }
    for (ShadowActivity.IntentForResult next; (next = shadow.getNextStartedActivityForResult()) != null; ) {
      if (next.requestCode >= 0) {
        waitingForResult = next;
      }
    }
    int flags = activity.getWindow().getAttributes().flags;
    if (secure != ((flags & WindowManager.LayoutParams.FLAG_SECURE) != 0)) {
      secure = !secure;
      output.add("window FLAG_SECURE " + (secure ? "on" : "off"));
    }
  }

  private void describe(String prefix, Intent intent, List<String> output) {
    output.add(prefix + intent.getAction() + (intent.getType() != null ? " type=" + intent.getType() : ""));
    Bundle extras = intent.getExtras();
    for (String key : extras != null ? new TreeSet<>(extras.keySet()) : new TreeSet<String>()) {
      Object value = extras.get(key);
      if (value instanceof Intent inner) {
        describe("  " + key + ": ", inner, output);
        continue;
      }
      output.add("  " + key + "=" + (value instanceof Object[] values ? Arrays.toString(values) : value));
      if (value instanceof Uri uri && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
        output.add("  type of " + uri + ": " + activity.getContentResolver().getType(uri));
      }
    }
  }

  /** The user answers the sheet or picker; ok returns the URI with read and write grants. */
  private void answer(String[] words) {
    if (waitingForResult == null) {
      throw new IllegalStateException("no sheet or picker is open");
    }
    Intent data = null;
    int resultCode = Activity.RESULT_CANCELED;
    if (words[0].equals("ok")) {
      resultCode = Activity.RESULT_OK;
      data = new Intent()
          .setData(Uri.parse(words[1]))
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    } else if (!words[0].equals("cancel")) {
      throw new IllegalArgumentException("ok <uri> or cancel");
    }
    Intent sheet = waitingForResult.intent;
    waitingForResult = null;
    shadowOf(activity).receiveResult(sheet, resultCode, data);
  }

  private String read(String[] words) throws Exception {
    Uri uri = Uri.parse(words[0]);
    ContentResolver resolver = activity.getContentResolver();
    long bytes;
    try (InputStream stream = resolver.openInputStream(uri)) {
      bytes = Files.copy(stream, Paths.get(words[1]), StandardCopyOption.REPLACE_EXISTING);
    }
    return "read " + uri + ": " + resolver.getType(uri) + ", " + bytes + " bytes";
  }

  private void listFiles(List<String> output) throws Exception {
    Path cache = activity.getCacheDir().toPath();
    try (Stream<Path> files = Files.walk(cache)) {
      files.filter(Files::isRegularFile)
          .sorted()
          .forEach(file -> output.add("file " + cache.relativize(file) + " " + file.toFile().length()));
    }
  }

  private static Intent shareImages(String[] uris) {
    ArrayList<Uri> images = new ArrayList<>();
    for (String uri : uris) {
      images.add(Uri.parse(uri));
    }
    Intent intent = new Intent(images.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE).setType("image/*");
    return images.size() == 1
        ? intent.putExtra(Intent.EXTRA_STREAM, images.get(0))
        : intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, images);
  }
}
