/*
 * Drives the AshNative plugin through console steps and checks what the console prints: replies,
 * the intents started for share sheets and document pickers, FLAG_SECURE changes, and the files
 * left in the app's cache. An upload begins with beginFileShare and gets its bytes through
 * appendFileShareChunk, both via the base class's upload helper. It then ends with finishFileShare
 * or cancelFileShare. A share or save can leave a sheet open, and a later ":result" step answers
 * it. Every step stores its output in the shared printed list, so printedAfter always reads the
 * latest step's output.
 */
package com.cyvania.offlinetoolbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Process;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowBinder;

public class FileShareTest extends ConsoleTestBase {
  /**
   * Twelve bytes in UTF-8, so readShared expects "12 bytes" on the read line.
   */
  private static final byte[] TEXT = "hello, world".getBytes(StandardCharsets.UTF_8);
  /**
   * The plugin accepts this link with no kind and refuses it with the 'tool' kind. Several tests
   * use it to leave a share sheet open.
   */
  private static final String SECRET_LINK = "https://cyvania.com/tools/burn-after-reading#ABCDE-FGHJK";

  /** What the receiving app reads from the shared stream, checking the console's report of it. */
  private byte[] readShared(String type, int size) throws Exception {
    // Takes the stream URI from the extras the console described and checks the type the console
    // reported for it. It then copies the stream through ":read". The read line must match "<uri>:
    // <type>, <size> bytes", so a wrong size or type fails before any bytes are compared.
    String stream = printedAfter("  android.intent.extra.STREAM=");
    assertEquals(type, printedAfter("  type of " + stream + ": "));
    File copy = File.createTempFile("received", null);
    // The result goes into printed so that printedAfter on the next line reads the ":read" output
    // rather than the share step's.
    printed = console.step(":read " + stream + " " + copy);
    assertEquals(stream + ": " + type + ", " + size + " bytes", printedAfter("read "));
    return Files.readAllBytes(copy.toPath());
  }

  private String files() throws Exception {
    // Each regular file prints as "file <relative path> <length>". Joining the lines lets an empty
    // cache compare equal to "" and lets callers count files as lines.
    return String.join("\n", console.step(":files"));
  }

  @Test
  public void screenProtectionTogglesFlagSecure() throws Exception {
    // The console prints a FLAG_SECURE line only when the flag changes, so each assertion proves a
    // toggle.
    resolves("setProtectionEnabled {'enabled':true}");
    assertTrue(printed.contains("window FLAG_SECURE on"));
    resolves("setProtectionEnabled {'enabled':false}");
    assertTrue(printed.contains("window FLAG_SECURE off"));
    // Without 'enabled' the call is rejected as NATIVE_FAILURE.
    rejects("NATIVE_FAILURE", "setProtectionEnabled {}");
  }

  @Test
  public void shareImageSendsThePngThroughTheSheet() throws Exception {
    byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};
    // shareImage resolves with completed true in the same step that starts the sheet, with no
    // ":result" step needed.
    assertTrue(resolves("shareImage {'dataUrl':'data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP) + "'}")
        .getBoolean("completed"));
    // The SEND intent is nested under the started intent's EXTRA_INTENT, and describe prints it
    // with the key as prefix.
    assertEquals("android.intent.action.SEND type=image/png", printedAfter("  android.intent.extra.INTENT: "));
    // Nested extras print with the same two-space indent as outer ones, so readShared finds the
    // inner STREAM line.
    assertArrayEquals(png, readShared("image/png", png.length));
    rejects("INVALID_IMAGE", "shareImage {'dataUrl':'data:image/png;base64,R0lGODlhAQABAAAAACw='}");
  }

  @Test
  public void shareLinkResolvesWhenTheSheetCloses() throws Exception {
    // shareLink sends no reply until the sheet closes, so a plain step is used here; resolves
    // would fail for lack of a reply.
    printed = console.step("shareLink {'url':'" + SECRET_LINK + "'}");
    assertEquals(SECRET_LINK, printedAfter("  android.intent.extra.TEXT="));
    // Answering the open sheet, even with cancel, produces the pending shareLink reply, and it is
    // a success.
    resolves(":result cancel");
    printed = console.step("shareLink {'url':'https://aifreekit.com/de/tools/qr-code','kind':'tool','title':' QR code '}");
    // The title is passed on with its surrounding spaces trimmed.
    assertEquals("QR code", printedAfter("  android.intent.extra.TITLE="));
    resolves(":result cancel");
    // A link of neither accepted shape is refused as INVALID_LINK.
    rejects("INVALID_LINK", "shareLink {'url':'https://example.com/'}");
  }

  @Test
  public void linkShapesDependOnTheKind() {
    // The static check runs without the bridge, and the kind changes which shapes pass.
    // SECRET_LINK fails with 'tool', and a tool link fails with no kind or with 'secret'. An added
    // query, a trailing slash, or a changed fragment also fails.
    assertTrue(AshNativePlugin.isShareLinkAllowed("https://cn.cyvania.com/tools/burn-after-reading#ABCDEFGHJK", null));
    assertFalse(AshNativePlugin.isShareLinkAllowed(SECRET_LINK, "tool"));
    assertFalse(AshNativePlugin.isShareLinkAllowed(SECRET_LINK + "?x", null));
    assertFalse(AshNativePlugin.isShareLinkAllowed("https://cyvania.com/tools/burn-after-reading#ABCDE-FGHJI", null));
    assertTrue(AshNativePlugin.isShareLinkAllowed("https://cn.aifreekit.com/apps/offline-toolbox/ash", "tool"));
    assertFalse(AshNativePlugin.isShareLinkAllowed("https://aifreekit.com/tools/qr-code", null));
    assertFalse(AshNativePlugin.isShareLinkAllowed("https://aifreekit.com/tools/qr-code/", "tool"));
    assertFalse(AshNativePlugin.isShareLinkAllowed("https://aifreekit.com/ru/tools/qr-code", "tool"));
    assertFalse(AshNativePlugin.isShareLinkAllowed("https://aifreekit.com/tools/qr-code", "secret"));
  }

  @Test
  public void anUploadIsSentWithItsMimeType() throws Exception {
    // The given type is lowercased and its parameter dropped, so the SEND intent carries
    // text/plain.
    String sessionId = upload("'filename':'notes.txt','mimeType':'Text/Plain; charset=utf-8'", TEXT);
    // With no destination, finishFileShare shares and resolves at once with completed true.
    assertTrue(resolves("finishFileShare {'sessionId':'" + sessionId + "'}").getBoolean("completed"));
    assertEquals("android.intent.action.SEND type=text/plain", printedAfter("  android.intent.extra.INTENT: "));
    assertArrayEquals(TEXT, readShared("text/plain", TEXT.length));

    // 'pdf' is not in type/subtype form, yet the share still goes out as application/pdf.
    resolves("finishFileShare {'sessionId':'" + upload("'filename':'report.PDF','mimeType':'pdf'", TEXT) + "'}");
    assertEquals("application/pdf", printedAfter("  android.intent.extra.INTENT: android.intent.action.SEND type="));
  }

  @Test
  public void uploadLimitsAndChecks() throws Exception {
    // Refused at begin: a name of "..", a name with a slash, size 0, and size 104857601. That last
    // size is one byte over 104857600, which is 100 × 1024 × 1024.
    rejects("INVALID_FILE", "beginFileShare {'filename':'..','size':3}");
    rejects("INVALID_FILE", "beginFileShare {'filename':'a/b','size':3}");
    rejects("INVALID_FILE", "beginFileShare {'filename':'a.txt','size':0}");
    rejects("INVALID_FILE", "beginFileShare {'filename':'a.txt','size':104857601}");
    String big = resolves("beginFileShare {'filename':'a.bin','size':104857600}").getString("sessionId");
    // One chunk of 1048577 bytes (1 MiB plus one) is refused even though the declared 100 MiB
    // leaves room.
    rejects("INVALID_FILE", "appendFileShareChunk {'sessionId':'" + big + "','data':'"
        + Base64.encodeToString(new byte[1024 * 1024 + 1], Base64.NO_WRAP) + "'}");
    String small = resolves("beginFileShare {'filename':'a.txt','size':3}").getString("sessionId");
    // With the big and small sessions both open, a further begin is refused as NATIVE_FAILURE.
    rejects("NATIVE_FAILURE", "beginFileShare {'filename':'c.txt','size':3}");
    // The plugin refuses this chunk for the 3-byte session. Finishing that session then fails, and
    // none of its file remains.
    rejects("INVALID_FILE", "appendFileShareChunk {'sessionId':'" + small + "','data':'YWJjZA=='}");
    rejects("NATIVE_FAILURE", "finishFileShare {'sessionId':'" + small + "'}");
    // Only the big session's file remains, still 0 bytes, because its oversized chunk was refused
    // without being written.
    assertEquals("file offline-toolbox-share/" + big + "/a.bin 0", files());
    // Normalising trims, lowercases and drops anything after ';'. It gives null with no slash,
    // with a space inside, or for a 257-character type.
    assertEquals("text/plain", AshNativePlugin.normalizeMimeType(" TEXT/plain ;q=1"));
    assertNull(AshNativePlugin.normalizeMimeType("text"));
    assertNull(AshNativePlugin.normalizeMimeType("text/plain x"));
    assertNull(AshNativePlugin.normalizeMimeType("a/" + "b".repeat(255)));
  }

  @Test
  public void anUploadIsSavedThroughTheDocumentPicker() throws Exception {
    // 'save' starts CREATE_DOCUMENT instead of a share, titled with the filename and typed from
    // its extension. No reply comes until the picker is answered.
    printed = console.step("finishFileShare {'sessionId':'" + upload("'filename':'notes.txt'", TEXT) + "','destination':'save'}");
    assertTrue(printed.contains("started android.intent.action.CREATE_DOCUMENT type=text/plain"));
    assertEquals("notes.txt", printedAfter("  android.intent.extra.TITLE="));
    // Answering with a URI under the document store's authority writes the upload into
    // console.documents as saved.txt, where it is read back as a plain file.
    assertTrue(resolves(":result ok content://documents.standin/saved.txt").getBoolean("completed"));
    assertArrayEquals(TEXT, Files.readAllBytes(new File(console.documents, "saved.txt").toPath()));

    console.step("finishFileShare {'sessionId':'" + upload("'filename':'notes.txt'", TEXT) + "','destination':'save'}");
    // Cancelling the picker resolves with completed false rather than rejecting, and the upload's
    // cache file is gone afterwards.
    assertFalse(resolves(":result cancel").getBoolean("completed"));
    assertEquals("", files());
  }

  @Test
  public void aBusyPickerRefusesAnother() throws Exception {
    // No ":result" follows, so this sheet stays open. While it does, the second shareLink, the
    // save and the share below are all refused as NATIVE_FAILURE.
    console.step("shareLink {'url':'" + SECRET_LINK + "'}");
    rejects("NATIVE_FAILURE", "shareLink {'url':'" + SECRET_LINK + "'}");
    String sessionId = upload("'filename':'notes.txt'", TEXT);
    rejects("NATIVE_FAILURE", "finishFileShare {'sessionId':'" + sessionId + "','destination':'save'}");
    rejects("NATIVE_FAILURE", "finishFileShare {'sessionId':'" + upload("'filename':'b.txt'", TEXT) + "'}");
    // Cancelling closes the first sheet and yields its pending reply.
    resolves(":result cancel");
  }

  @Test
  public void cancelRemovesAnUpload() throws Exception {
    resolves("cancelFileShare {'sessionId':'" + upload("'filename':'notes.txt'", TEXT) + "'}");
    assertEquals("", files());
  }

  @Test
  public void theWebAppHearsWhenTheAppGoesToTheBackground() throws Exception {
    // After this registration, pausing the activity makes the console print a reply on the
    // addListener call's callback, so its methodName is addListener.
    console.step("addListener {'eventName':'appBackgrounded'}");
    {
      org.json.JSONObject event = call(":pause");
      assertEquals("addListener", event.getString("methodName"));
      assertTrue(event.getBoolean("success"));
    }
  }

  @Test
  public void leftoversExpireAndGoOnDestroy() throws Exception {
    // Three leftovers, each a cache file: an unfinished upload, a shared upload and a shared
    // image.
    upload("'filename':'unfinished.txt'", TEXT);
    resolves("finishFileShare {'sessionId':'" + upload("'filename':'shared.txt'", TEXT) + "'}");
    resolves("shareImage {'dataUrl':'data:image/png;base64,iVBORw0KGgo='}");
    // After 4 minutes all three files remain, and one more minute clears them, so they expire
    // after more than 4 and at most 5 minutes.
    console.step(":wait 4");
    assertEquals(3, files().lines().count());
    console.step(":wait 1");
    assertEquals("", files());

    File old = new File(console.activity.getCacheDir(), "offline-toolbox-share/old");
    assertTrue(old.mkdirs() && new File(old, "x").createNewFile());
    // 86,400,001 ms is one millisecond over 24 hours. After ":destroy" both this old directory and
    // the pending upload are gone.
    assertTrue(old.setLastModified(System.currentTimeMillis() - 86_400_001L));
    upload("'filename':'pending.txt'", TEXT);
    console.step(":destroy");
    assertEquals("", files());
  }

  @Test
  public void sharedFilesShowTheirMimeTypeOnlyToTrustedCallers() throws Exception {
    // The declared text/csv wins over the .bin name when the app's own resolver asks for the type.
    resolves("finishFileShare {'sessionId':'" + upload("'filename':'data.bin','mimeType':'text/csv'", TEXT) + "'}");
    Uri stream = Uri.parse(printedAfter("  android.intent.extra.STREAM="));
    assertEquals("text/csv", console.activity.getContentResolver().getType(stream));
    int[] grant = {PackageManager.PERMISSION_DENIED};
    SharedFileProvider provider = new SharedFileProvider();
    // A provider built by hand, attached with the manifest's provider info and a context whose
    // checkUriPermission grants only read, and only when grant[0] says so.
    provider.attachInfo(new ContextWrapper(console.activity.getApplication()) {
      @Override
      public int checkUriPermission(Uri uri, int pid, int uid, int modeFlags) {
        return modeFlags == Intent.FLAG_GRANT_READ_URI_PERMISSION ? grant[0] : PackageManager.PERMISSION_DENIED;
      }
    }, console.activity.getPackageManager().resolveContentProvider(stream.getAuthority(), PackageManager.GET_META_DATA));
    // With another app's uid as caller, getType gives application/octet-stream while read is
    // denied and the declared type once it is granted.
    ShadowBinder.setCallingUid(Process.myUid() + 1);
    assertEquals("application/octet-stream", provider.getType(stream));
    grant[0] = PackageManager.PERMISSION_GRANTED;
    assertEquals("text/csv", provider.getType(stream));
  }
}
