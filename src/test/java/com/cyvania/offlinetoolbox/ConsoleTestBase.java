package com.cyvania.offlinetoolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.Base64;

import androidx.core.content.FileProvider;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Drives the app as a person at the console does: one line a step, reading what it prints. */
@RunWith(RobolectricTestRunner.class)
public abstract class ConsoleTestBase {
  final Console console = new Console();
  List<String> printed;
  String loaded;

  @Before
  public void start() throws Exception {
    // FileProvider caches its roots per authority for the process; each test has a new cache dir.
    ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    loaded = console.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
  }

  /** Types a line (JSON may use single quotes) and returns the last reply printed for it. */
  JSONObject call(String line) throws Exception {
    printed = console.step(line);
    JSONObject reply = null;
    for (String output : printed) {
      if (output.startsWith("{")) {
        reply = new JSONObject(output);
      }
    }
    assertNotNull("no reply to " + line + ": " + printed, reply);
    return reply;
  }

  JSONObject resolves(String line) throws Exception {
    JSONObject reply = call(line);
    assertTrue(reply.toString(), reply.getBoolean("success"));
    return reply.optJSONObject("data");
  }

  void rejects(String code, String line) throws Exception {
    JSONObject reply = call(line);
    assertFalse(reply.toString(), reply.getBoolean("success"));
    assertEquals(line, code, reply.getJSONObject("error").getString("message"));
  }

  /** The rest of the first printed line that begins with prefix. */
  String printedAfter(String prefix) {
    for (String output : printed) {
      if (output.startsWith(prefix)) {
        return output.substring(prefix.length());
      }
    }
    throw new AssertionError("nothing printed as " + prefix + ": " + printed);
  }

  /** Begins an upload with the given begin options and sends the bytes in one chunk. */
  String upload(String options, byte[] content) throws Exception {
    String sessionId = resolves("beginFileShare {" + options + ",'size':" + content.length + "}")
        .getString("sessionId");
    resolves("appendFileShareChunk {'sessionId':'" + sessionId + "','data':'"
        + Base64.encodeToString(content, Base64.NO_WRAP) + "'}");
    return sessionId;
  }
}
