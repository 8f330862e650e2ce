/*
 * Bridges a web layer to native Android features through Capacitor: inbox keys and message opening
 * handed to AshKeyVault, window screenshot protection, system share sheets for a PNG image, a link
 * or an uploaded file, and saving an uploaded file through the document picker. Files arrive in
 * pieces: beginFileShare opens a session directory and stream, appendFileShareChunk writes Base64
 * chunks up to the announced size, and finishFileShare or decodeHeifImage consume the completed
 * file. cancelFileShare, a five-minute expiry and destroy-time cleanup remove abandoned sessions.
 * Pending sessions are shared between bridge worker threads under fileShareLock, while pickerOpen
 * and activeSaveDirectory are written only on the main thread and keep a single picker open at a
 * time.
 */
package com.cyvania.offlinetoolbox;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.DocumentsContract;
import android.util.Base64;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Exposed to JavaScript under the plugin name AshNative; every public method annotated as a plugin
 * method must resolve or reject its call exactly once on every path.
 */
@CapacitorPlugin(name = "AshNative")
public class AshNativePlugin extends Plugin {
    /**
     * Upper bound in bytes for a decoded PNG in shareImage, 10 MiB; the Base64 length limit there
     * is derived from it.
     */
    private static final int MAXIMUM_IMAGE_SIZE = 10 * 1024 * 1024;
    /**
     * Five minutes in milliseconds; used both for deleting shared files after the share sheet
     * opens and for expiring sessions that are never finished.
     */
    private static final long FILE_SHARE_LIFETIME = 5 * 60_000L;
    /**
     * Largest announced file size accepted by beginFileShare, 100 MiB.
     */
    private static final long MAXIMUM_FILE_SIZE = 100L * 1024 * 1024;
    /**
     * Largest decoded chunk, 1 MiB, accepted by appendFileShareChunk.
     */
    private static final int MAXIMUM_FILE_CHUNK_SIZE = 1024 * 1024;
    /**
     * At most two upload sessions may be pending at once; beginFileShare checks this twice because
     * the lock is released while files are created.
     */
    private static final int MAXIMUM_PENDING_FILE_SHARES = 2;
    /**
     * Inbox identifiers must be exactly 16 characters from the URL-safe Base64 alphabet.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("^[A-Za-z0-9_-]{16}$");
    private static final Pattern SECRET_LINK = Pattern.compile("https://(?:cn\\.)?cyvania\\.com/tools/burn-after-reading#[ABCDEFGHJKMNPQRSTVWXYZ23456789]{5}-?[ABCDEFGHJKMNPQRSTVWXYZ23456789]{5}");
    /**
     * Matched with matches(), so the whole URL must fit; no query string, fragment or trailing
     * slash is allowed after the tool or app path.
     */
    private static final Pattern TOOL_LINK = Pattern.compile("https://(?:cn\\.aifreekit\\.com/|aifreekit\\.com/(?:(?:zh-hant|ja|ko|de|fr|es|it|pt)/)?)(?:tools/[a-z0-9]+(?:-[a-z0-9]+)*|apps/offline-toolbox(?:/(?:ash|transfer))?)");
    /**
     * Has no '=' in its alphabet, so decode only accepts unpadded URL-safe Base64 and rejects the
     * empty string.
     */
    private static final Pattern BASE64_URL = Pattern.compile("^[A-Za-z0-9_-]+$");
    /**
     * Checks the type/subtype shape only after parameters are stripped; each side is 1 to 127
     * characters.
     */
    private static final Pattern MIME_TYPE = Pattern.compile(
            "[a-z0-9][a-z0-9!#$&^_.+-]{0,126}/[a-z0-9][a-z0-9!#$&^_.+-]{0,126}",
            Pattern.CASE_INSENSITIVE);

    /**
     * Created lazily by requireKeyVault and then reused for the life of the plugin.
     */
    private AshKeyVault keyVault;
    /**
     * Holds the first vault construction failure so later calls fail fast instead of retrying.
     */
    private Exception initializationError;
    /**
     * True while a share or save picker started with startActivityForResult is open, and during
     * the copy after a save; new link shares, saves and file shares are refused while it is set.
     */
    private boolean pickerOpen;
    /**
     * The session directory currently being saved; removeStaleFiles skips it, and fileSaveFinished
     * uses it to find the file to copy.
     */
    private File activeSaveDirectory;
    /**
     * Guards pendingFileShares and the receivedSize and stream of every share in it.
     */
    private final Object fileShareLock = new Object();
    /**
     * Keyed by the random session id returned from beginFileShare; a share leaves the map when it
     * is finished, cancelled, expired, overflowed or failed.
     */
    private final Map<String, PendingFileShare> pendingFileShares = new HashMap<>();

    @Override
    protected void handleOnPause() {
        // The third argument asks Capacitor to retain the event for listeners that are not
        // attached yet.
        notifyListeners("appBackgrounded", new JSObject(), true);
        super.handleOnPause();
    }

    @Override
    protected void handleOnDestroy() {
        // Runs before the parent teardown so open streams are closed and session directories
        // deleted while the context is still usable.
        clearPendingFileShares();
        super.handleOnDestroy();
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        // Runs on the bridge's background executor because building the vault may touch the
        // keystore.
        getBridge().execute(() -> {
            try {
                // Constructing the vault surfaces any keystore initialization failure.
                requireKeyVault();
                JSObject status = new JSObject();
                // Both flags are always reported as false here; only vault availability decides
                // between resolve and reject.
                status.put("secureEnclaveAvailable", false);
                status.put("isCaptured", false);
                call.resolve(status);
            } catch (Exception error) {
                reject(call, "NATIVE_FAILURE", error);
            }
        });
    }

    @PluginMethod
    public void createInboxKey(PluginCall call) {
        String id = call.getString("id");
        Long expiresAt = call.getLong("expiresAt");
        // The expiry must lie strictly in the future, so an expiresAt equal to the current time is
        // refused before any key is made.
        if (!isValidIdentifier(id) || expiresAt == null || expiresAt <= System.currentTimeMillis()) {
            reject(call, "INVALID_INBOX", null);
            return;
        }
        getBridge().execute(() -> {
            try {
                byte[] publicKey = requireKeyVault().createKey(id, expiresAt);
                JSObject result = new JSObject();
                // The public key is returned as unpadded URL-safe Base64, the same format decode
                // accepts.
                result.put("publicKey", encode(publicKey));
                call.resolve(result);
            } catch (Exception error) {
                reject(call, "NATIVE_FAILURE", error);
            }
        });
    }

    @PluginMethod
    public void openCapsule(PluginCall call) {
        String id = call.getString("inboxId");
        Long expiresAt = call.getLong("expiresAt");
        // Each field decodes to null when it is absent or not unpadded URL-safe Base64, which the
        // size checks below then reject.
        byte[] senderKey = decode(call.getString("senderPublicKey"));
        byte[] salt = decode(call.getString("salt"));
        byte[] iv = decode(call.getString("iv"));
        byte[] ciphertext = decode(call.getString("ciphertext"));
        // The byte lengths are fixed: 65 for the sender key, 16 for the salt, 12 for the IV, and
        // the ciphertext must be longer than 16 bytes.
        if (!isValidIdentifier(id) || expiresAt == null
                || senderKey == null || senderKey.length != 65
                || salt == null || salt.length != 16
                || iv == null || iv.length != 12
                || ciphertext == null || ciphertext.length <= 16) {
            reject(call, "INVALID_CAPSULE", null);
            return;
        }
        // Unlike createInboxKey, an expiry exactly equal to now still passes this check; the vault
        // also receives expiresAt.
        if (expiresAt < System.currentTimeMillis()) {
            reject(call, "CAPSULE_EXPIRED", null);
            return;
        }
        getBridge().execute(() -> {
            try {
                String message = requireKeyVault().openCapsule(
                        id,
                        senderKey,
                        salt,
                        iv,
                        ciphertext,
                        expiresAt
                );
                JSObject result = new JSObject();
                result.put("message", message);
                call.resolve(result);
            } catch (AshKeyVault.KeyDestroyedException error) {
                reject(call, "KEY_DESTROYED", error);
            } catch (AshKeyVault.InvalidRecordException error) {
                reject(call, "INVALID_CAPSULE", error);
            } catch (AshCrypto.InvalidMessageLengthException error) {
                reject(call, "INVALID_MESSAGE_LENGTH", error);
            } catch (GeneralSecurityException error) {
                reject(call, "DECRYPTION_FAILED", error);
            } catch (RuntimeException error) {
                reject(call, "NATIVE_FAILURE", error);
            }
        });
    }

    @PluginMethod
    public void deleteInboxKey(PluginCall call) {
        String id = call.getString("id");
        if (!isValidIdentifier(id)) {
            reject(call, "INVALID_INBOX", null);
            return;
        }
        getBridge().execute(() -> {
            try {
                requireKeyVault().delete(id);
                call.resolve();
            } catch (Exception error) {
                reject(call, "NATIVE_FAILURE", error);
            }
        });
    }

    @PluginMethod
    public void setProtectionEnabled(PluginCall call) {
        // A missing or non-boolean enabled flag is rejected rather than defaulted.
        Boolean enabled = call.getBoolean("enabled");
        if (enabled == null) {
            reject(call, "NATIVE_FAILURE", null);
            return;
        }
        // Window flags may only be changed on the UI thread, so the call resolves from there.
        getActivity().runOnUiThread(() -> {
            if (enabled) {
                // FLAG_SECURE blocks screenshots and hides the window content in the recent-apps
                // preview.
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            } else {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void shareImage(PluginCall call) {
        // Cap the string length before decoding to bound the native allocation.
        String prefix = "data:image/png;base64,";
        String value = call.getString("dataUrl");
        if (value == null || !value.startsWith(prefix)
                || value.length() > prefix.length() + ((MAXIMUM_IMAGE_SIZE + 2) / 3) * 4) {
            reject(call, "INVALID_IMAGE", null);
            return;
        }
        getBridge().execute(() -> {
            try {
                // Base64.DEFAULT accepts standard Base64 with padding and line breaks; a malformed
                // payload throws and lands in the outer catch as INVALID_IMAGE.
                byte[] imageData = Base64.decode(value.substring(prefix.length()), Base64.DEFAULT);
                // Decoded size is checked again because the string limit is an estimate, and the
                // first eight bytes must match the PNG signature.
                if (imageData.length == 0 || imageData.length > MAXIMUM_IMAGE_SIZE || !isPng(imageData)) {
                    reject(call, "INVALID_IMAGE", null);
                    return;
                }

                // Every share uses a fresh filename.
                File dir = new File(getContext().getCacheDir(), "ash-share");
                // Old images from earlier shares are swept here, deleting entries modified more
                // than 24 hours ago.
                removeStaleFiles(dir);
                // mkdirs returns false when the directory already exists, so only a missing
                // non-directory counts as failure.
                if (!dir.mkdirs() && !dir.isDirectory()) {
                    reject(call, "NATIVE_FAILURE", null);
                    return;
                }
                File file = new File(dir, "ash-qr-" + UUID.randomUUID() + ".png");
                try (FileOutputStream stream = new FileOutputStream(file)) {
                    stream.write(imageData);
                }
                // The URI comes from the app's FileProvider authority, package name plus
                // .fileprovider, so the receiving app can read the cache file through the read
                // grant.
                Uri uri = FileProvider.getUriForFile(
                        getContext(),
                        getContext().getPackageName() + ".fileprovider",
                        file
                );
                Intent shareIntent = new Intent(Intent.ACTION_SEND)
                        .setType("image/png")
                        .putExtra(Intent.EXTRA_STREAM, uri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                getActivity().runOnUiThread(() -> {
                    try {
                        getActivity().startActivity(fileChooser(shareIntent));
                        // Delete the shared file once the share lifetime has passed.
                        new Handler(Looper.getMainLooper()).postDelayed(
                                file::delete,
                                FILE_SHARE_LIFETIME
                        );
                        JSObject result = new JSObject();
                        result.put("completed", true);
                        call.resolve(result);
                    } catch (Exception error) {
                        // If the chooser cannot start, the image is removed at once instead of
                        // waiting for the delayed delete.
                        file.delete();
                        reject(call, "NATIVE_FAILURE", error);
                    }
                });
            } catch (Exception error) {
                reject(call, "INVALID_IMAGE", error);
            }
        });
    }

    @PluginMethod
    public void shareLink(PluginCall call) {
        String value = call.getString("url");
        String kind = call.getString("kind");
        // Only a link shape allowed for the given kind passes; any kind other than absent or tool
        // is refused.
        if (!isShareLinkAllowed(value, kind)) {
            reject(call, "INVALID_LINK", null);
            return;
        }
        // The title is read only for tool links; for secret links it stays empty and is never
        // attached.
        String toolTitle = "tool".equals(kind) ? call.getString("title", "").trim() : "";
        Activity activity = getActivity();
        if (activity == null) {
            reject(call, "NATIVE_FAILURE", null);
            return;
        }

        activity.runOnUiThread(() -> {
            // Checked on the UI thread, where pickerOpen is always written, so two pickers cannot
            // start at once.
            if (pickerOpen || activity.isFinishing() || activity.isDestroyed()) {
                reject(call, "NATIVE_FAILURE", null);
                return;
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, value);
            if (
                    !toolTitle.isEmpty()
                            && toolTitle.length() <= 200
                            && toolTitle.chars().noneMatch(Character::isISOControl)
            ) {
                // The title is passed only when it is short and free of control characters.
                shareIntent
                        .putExtra(Intent.EXTRA_TITLE, toolTitle)
                        .putExtra(Intent.EXTRA_SUBJECT, toolTitle);
            }
            try {
                // Set before starting the chooser so the flag is already raised if the callback
                // arrives quickly; linkShareFinished clears it.
                pickerOpen = true;
                startActivityForResult(call, Intent.createChooser(shareIntent, null), "linkShareFinished");
            } catch (RuntimeException error) {
                pickerOpen = false;
                reject(call, "NATIVE_FAILURE", error);
            }
        });
    }

    /**
     * With no kind, only a secret link matches; with kind tool, only a tool or app link matches.
     * For example a tool URL with kind absent returns false.
     */
    static boolean isShareLinkAllowed(String value, String kind) {
        if (value == null) {
            return false;
        }
        if (kind == null) {
            return SECRET_LINK.matcher(value).matches();
        }
        return kind.equals("tool") && TOOL_LINK.matcher(value).matches();
    }

    @ActivityCallback
    private void linkShareFinished(PluginCall call, ActivityResult result) {
        // The picker is released whatever the result code, and the call resolves without data
        // because the chooser does not report what the user did.
        pickerOpen = false;
        if (call != null) {
            call.resolve();
        }
    }

    @PluginMethod
    public void beginFileShare(PluginCall call) {
        // safeFilename and normalizeMimeType return null for bad input; only a bad filename
        // rejects, while a null MIME type defers to guessing in finishFileShare.
        String filename = safeFilename(call.getString("filename"));
        String mimeType = normalizeMimeType(call.getString("mimeType"));
        Integer size = call.getInt("size");
        // The size is read as an int first and falls back to a long, so values above
        // Integer.MAX_VALUE are still seen before the 100 MiB bound applies.
        Long expectedSize = size != null ? Long.valueOf(size) : call.getLong("size");
        if (filename == null || expectedSize == null || expectedSize <= 0 || expectedSize > MAXIMUM_FILE_SIZE) {
            reject(call, "INVALID_FILE", null);
            return;
        }
        getBridge().execute(() -> {
            String sessionId = UUID.randomUUID().toString();
            PendingFileShare share = null;
            try {
                // The early check avoids creating files when the limit is already reached; it is
                // repeated under the lock below.
                synchronized (fileShareLock) {
                    if (pendingFileShares.size() >= MAXIMUM_PENDING_FILE_SHARES) {
                        reject(call, "NATIVE_FAILURE", null);
                        return;
                    }
                }
                // Each session gets its own directory named by its UUID, so equal filenames from
                // different sessions never collide.
                File directory = new File(new File(getContext().getCacheDir(), "offline-toolbox-share"), sessionId);
                if (!directory.mkdirs() && !directory.isDirectory()) {
                    reject(call, "NATIVE_FAILURE", null);
                    return;
                }
                File file = new File(directory, filename);
                // The FileOutputStream is opened here and stays open across chunk calls until
                // finish, decode, cancel or cleanup closes it.
                share = new PendingFileShare(
                        directory,
                        file,
                        new FileOutputStream(file),
                        expectedSize,
                        mimeType
                );
                synchronized (fileShareLock) {
                    // Another session may have been added while the lock was released, so the
                    // count is checked again before inserting; the new files are removed if the
                    // limit was reached.
                    if (pendingFileShares.size() >= MAXIMUM_PENDING_FILE_SHARES) {
                        cleanupFileShare(share);
                        reject(call, "NATIVE_FAILURE", null);
                        return;
                    }
                    pendingFileShares.put(sessionId, share);
                }
                // Scheduled after the share is in the map so the expiry can find and remove it if
                // it is never finished.
                scheduleFileShareExpiry(sessionId);
                JSObject result = new JSObject();
                result.put("sessionId", sessionId);
                call.resolve(result);
            } catch (Exception error) {
                if (share != null) {
                    cleanupFileShare(share);
                }
                reject(call, "NATIVE_FAILURE", error);
            }
        });
    }

    @PluginMethod
    public void appendFileShareChunk(PluginCall call) {
        String sessionId = call.getString("sessionId");
        String encoded = call.getString("data");
        // A 1 MiB chunk encodes to 1398104 Base64 characters, so 1400000 leaves a little room for
        // line breaks before decoding.
        if (sessionId == null || encoded == null || encoded.length() > 1400000) {
            reject(call, "INVALID_FILE", null);
            return;
        }
        getBridge().execute(() -> {
            byte[] data;
            try {
                data = Base64.decode(encoded, Base64.DEFAULT);
            } catch (IllegalArgumentException error) {
                reject(call, "INVALID_FILE", error);
                return;
            }
            if (data.length == 0 || data.length > MAXIMUM_FILE_CHUNK_SIZE) {
                reject(call, "INVALID_FILE", null);
                return;
            }
            // Lookup, size check and write all happen under one lock so chunks for the same
            // session are written in call order and receivedSize stays exact.
            synchronized (fileShareLock) {
                PendingFileShare share = pendingFileShares.get(sessionId);
                if (share == null) {
                    reject(call, "NATIVE_FAILURE", null);
                    return;
                }
                // A chunk that would exceed the announced size ends the session and deletes its
                // files; e.g. expectedSize 1000 with 900 received rejects a 200-byte chunk.
                if (share.receivedSize + data.length > share.expectedSize) {
                    pendingFileShares.remove(sessionId);
                    cleanupFileShare(share);
                    reject(call, "INVALID_FILE", null);
                    return;
                }
                try {
                    share.output.write(data);
                    share.receivedSize += data.length;
                    // Chunks are appended to the stream directly; the data reaches disk only when
                    // finish flushes and closes the stream.
                    call.resolve();
                } catch (Exception error) {
                    pendingFileShares.remove(sessionId);
                    cleanupFileShare(share);
                    reject(call, "NATIVE_FAILURE", error);
                }
            }
        });
    }

    @PluginMethod
    public void decodeHeifImage(PluginCall call) {
        String sessionId = call.getString("sessionId");
        getBridge().execute(() -> {
            try {
                PendingFileShare share;
                // Only a fully received upload of at most 25 MiB whose file is named exactly
                // input.heif may be decoded; any other case becomes IMAGE_DECODE_FAILED.
                synchronized (fileShareLock) {
                    share = pendingFileShares.get(sessionId);
                    if (
                            share == null ||
                            share.expectedSize != share.receivedSize ||
                            share.expectedSize > 25L * 1024 * 1024 ||
                            !"input.heif".equals(share.file.getName())
                    ) {
                        throw new IOException("INVALID_IMAGE");
                    }
                    // Closing under the lock flushes the stream so the decoder sees all bytes; the
                    // session stays in the map, so expiry or cancel still deletes its files later.
                    share.output.close();
                }

                // The decoded file's location is returned as a file URI string; decoding runs
                // outside the lock so other sessions are not blocked.
                File output = HeifImageDecoder.decode(share.file);
                JSObject response = new JSObject();
                response.put("uri", Uri.fromFile(output).toString());
                call.resolve(response);
            } catch (OutOfMemoryError error) {
                call.reject("IMAGE_TOO_LARGE");
            } catch (Exception error) {
                // An exception whose message is exactly IMAGE_TOO_LARGE keeps that code; every
                // other failure reports IMAGE_DECODE_FAILED.
                call.reject("IMAGE_TOO_LARGE".equals(error.getMessage()) ? "IMAGE_TOO_LARGE" : "IMAGE_DECODE_FAILED");
            }
        });
    }

    @PluginMethod
    public void finishFileShare(PluginCall call) {
        String sessionId = call.getString("sessionId");
        String destination = call.getString("destination");
        // destination may be absent, meaning send through the share sheet, or save; any other
        // value is refused.
        if (sessionId == null || (destination != null && !"save".equals(destination))) {
            reject(call, "INVALID_FILE", null);
            return;
        }
        getBridge().execute(() -> {
            PendingFileShare share;
            synchronized (fileShareLock) {
                // Removing the share first takes ownership from the map, so expiry and cancel can
                // no longer delete its files while this path uses them.
                share = pendingFileShares.remove(sessionId);
            }
            // A partial upload is not shared; its files are deleted and the call fails.
            if (share == null || share.receivedSize != share.expectedSize) {
                if (share != null) {
                    cleanupFileShare(share);
                }
                reject(call, "NATIVE_FAILURE", null);
                return;
            }
            try {
                share.output.flush();
                share.output.close();
                // A normalized MIME type from beginFileShare wins; otherwise the type is guessed
                // from the file extension.
                String mimeType = share.mimeType != null
                        ? share.mimeType
                        : guessMimeType(share.file.getName());
                if ("save".equals(destination)) {
                    presentFileSave(share, call, mimeType);
                    return;
                }
                // The content URI comes from SharedFileProvider with the chosen MIME type rather
                // than from the FileProvider used for images.
                Uri contentUri = SharedFileProvider.contentUri(
                        getContext(),
                        share.file,
                        mimeType
                );
                Intent intent = new Intent(Intent.ACTION_SEND)
                        .setType(mimeType)
                        .putExtra(Intent.EXTRA_STREAM, contentUri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                getActivity().runOnUiThread(() -> {
                    try {
                        // A link share or save picker may be open; throwing here routes to the
                        // catch, which deletes the upload and rejects.
                        if (pickerOpen) {
                            throw new IllegalStateException("PICKER_BUSY");
                        }
                        getActivity().startActivity(fileChooser(intent));
                        // Once the chooser is shown, the session directory is deleted after five
                        // minutes so receiving apps can still read it meanwhile.
                        scheduleFileCleanup(share);
                        JSObject response = new JSObject();
                        response.put("completed", true);
                        call.resolve(response);
                    } catch (Exception error) {
                        cleanupFileShare(share);
                        reject(call, "NATIVE_FAILURE", error);
                    }
                });
            } catch (Exception error) {
                cleanupFileShare(share);
                reject(call, "NATIVE_FAILURE", error);
            }
        });
    }

    /**
     * Opens the system create-document picker on the UI thread with the upload's filename as the
     * suggested title; fileSaveFinished then copies the file to the chosen document. Every failure
     * before the picker opens deletes the session directory and rejects.
     */
    private void presentFileSave(
            PendingFileShare share,
            PluginCall call,
            String mimeType
    ) {
        Activity activity = getActivity();
        if (activity == null) {
            cleanupFileShare(share);
            reject(call, "NATIVE_FAILURE", null);
            return;
        }
        activity.runOnUiThread(() -> {
            if (pickerOpen || activity.isFinishing() || activity.isDestroyed()) {
                cleanupFileShare(share);
                reject(call, "NATIVE_FAILURE", null);
                return;
            }
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(mimeType)
                    .putExtra(Intent.EXTRA_TITLE, share.file.getName());
            try {
                pickerOpen = true;
                // Recorded so the callback can find the directory and so stale sweeps in the share
                // cache skip it while the picker is open.
                activeSaveDirectory = share.directory;
                startActivityForResult(
                        call,
                        intent,
                        "fileSaveFinished"
                );
            } catch (RuntimeException error) {
                pickerOpen = false;
                activeSaveDirectory = null;
                cleanupFileShare(share);
                reject(call, "NATIVE_FAILURE", error);
            }
        });
    }

    /**
     * Called on the main thread when the create-document picker returns. It copies the single file
     * from the session directory into the chosen content URI on a background thread, then resolves
     * or rejects back on the main thread; the session directory is deleted on every path.
     */
    @ActivityCallback
    private void fileSaveFinished(PluginCall call, ActivityResult result) {
        File directory = activeSaveDirectory;
        // When the field is empty, the directory is rebuilt from the saved call's sessionId,
        // accepted only in the lowercase UUID form beginFileShare creates, so no other path can be
        // built.
        if (directory == null && call != null) {
            String sessionId = call.getString("sessionId");
            if (
                    sessionId != null &&
                    sessionId.matches(
                            "[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}"
                    )
            ) {
                directory = new File(
                        new File(getContext().getCacheDir(), "offline-toolbox-share"),
                        sessionId
                );
            }
        }
        File pending = directory;
        // A cancelled picker resolves with completed false; a missing call, missing directory or
        // other result code rejects, or is dropped when there is no call.
        if (
                call == null ||
                pending == null ||
                result.getResultCode() != Activity.RESULT_OK
        ) {
            if (pending != null) {
                deleteRecursively(pending);
            }
            activeSaveDirectory = null;
            pickerOpen = false;
            if (call != null) {
                if (result.getResultCode() == Activity.RESULT_CANCELED) {
                    resolveFileSave(call, false);
                } else {
                    reject(call, "NATIVE_FAILURE", null);
                }
            }
            return;
        }
        Intent data = result.getData();
        Uri target = data != null ? data.getData() : null;
        // Both are set again so no other picker opens and no sweep removes the directory while the
        // background copy runs.
        activeSaveDirectory = pending;
        pickerOpen = true;

        getBridge().execute(() -> {
            ContentResolver resolver = getContext().getContentResolver();
            Exception failure = null;
            boolean canDeleteOnFailure = false;
            try {
                // Only content URIs are written; a null or non-content result fails before
                // anything is opened.
                if (target == null || !"content".equals(target.getScheme())) {
                    throw new IOException("INVALID_DESTINATION");
                }
                // Decided before writing, while the document is still empty; if it throws because
                // the document is a directory or already has data, nothing is written and the
                // document is never deleted.
                canDeleteOnFailure = canCleanUpNewDocument(resolver, data, target);
                File[] files = pending.listFiles();
                // The session directory must hold exactly one regular file, the upload.
                if (files == null || files.length != 1 || !files[0].isFile()) {
                    throw new IOException("INVALID_FILE");
                }
                try (
                        FileInputStream input = new FileInputStream(files[0]);
                        OutputStream output = resolver.openOutputStream(target, "wt")
                ) {
                    if (output == null) {
                        throw new IOException("INVALID_DESTINATION");
                    }
                    // Copies in 64 KiB blocks to keep memory use flat for uploads up to 100 MiB.
                    byte[] buffer = new byte[65536];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        output.write(buffer, 0, count);
                    }
                }
            } catch (Exception error) {
                failure = error;
            }

            // Deleting the new document after a failed write is best-effort.
            if (failure != null && canDeleteOnFailure) {
                try {
                    DocumentsContract.deleteDocument(resolver, target);
                } catch (Exception cleanupError) {
                    // A failed delete is attached to the original failure instead of replacing it.
                    failure.addSuppressed(cleanupError);
                }
            }
            deleteRecursively(pending);

            Exception failed = failure;
            // State is cleared and the call settled on the main thread, where pickerOpen is always
            // written.
            new Handler(Looper.getMainLooper()).post(() -> {
                activeSaveDirectory = null;
                pickerOpen = false;
                if (failed == null) {
                    resolveFileSave(call, true);
                } else {
                    reject(call, "NATIVE_FAILURE", failed);
                }
            });
        });
    }

    /**
     * Returns true only when the picker granted write permission to this process, the URI is a
     * single document rather than a tree, and its metadata shows a non-directory with size exactly
     * zero that supports delete. Throws IOException when the document is a directory or already
     * holds data, which stops the save before any write.
     */
    private boolean canCleanUpNewDocument(
            ContentResolver resolver,
            Intent data,
            Uri uri
    ) throws IOException {
        // Delete-on-failure is allowed only for a writable, empty, deletable document URI.
        // Tree URIs are never treated as deletable.
        if (
                (data.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == 0 ||
                getContext().checkUriPermission(
                        uri,
                        Process.myPid(),
                        Process.myUid(),
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                ) != PackageManager.PERMISSION_GRANTED ||
                DocumentsContract.isTreeUri(uri) ||
                !DocumentsContract.isDocumentUri(getContext(), uri)
        ) {
            return false;
        }
        try (Cursor cursor = resolver.query(
                uri,
                new String[] {
                        DocumentsContract.Document.COLUMN_MIME_TYPE,
                        DocumentsContract.Document.COLUMN_SIZE,
                        DocumentsContract.Document.COLUMN_FLAGS
                },
                null,
                null,
                null
        )) {
            if (cursor == null || !cursor.moveToFirst()) {
                return false;
            }
            String mimeType = cursor.getString(0);
            // Refuse directories and documents that already hold data.
            if (
                    DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType) ||
                    (
                            !cursor.isNull(1) &&
                            cursor.getLong(1) > 0
                    )
            ) {
                throw new IOException("INVALID_DESTINATION");
            }
            // A null MIME type or unknown size returns false rather than throwing, so the copy
            // goes ahead but a failed write leaves the document in place.
            return mimeType != null &&
                    !cursor.isNull(1) &&
                    cursor.getLong(1) == 0 &&
                    (
                            cursor.getLong(2) &
                            DocumentsContract.Document.FLAG_SUPPORTS_DELETE
                    ) != 0;
        } catch (RuntimeException ignored) {
            // Unreadable metadata only disables the cleanup.
            return false;
        }
    }

    /**
     * Resolves with completed true after a successful copy and false when the user cancelled the
     * picker.
     */
    private static void resolveFileSave(PluginCall call, boolean completed) {
        JSObject result = new JSObject();
        result.put("completed", completed);
        call.resolve(result);
    }

    @PluginMethod
    public void cancelFileShare(PluginCall call) {
        String sessionId = call.getString("sessionId");
        PendingFileShare share;
        synchronized (fileShareLock) {
            // A null or unknown session id still resolves, so cancelling twice is harmless.
            share = sessionId != null ? pendingFileShares.remove(sessionId) : null;
        }
        if (share != null) {
            cleanupFileShare(share);
        }
        call.resolve();
    }

    /**
     * Synchronized so concurrent bridge tasks build at most one vault; after a failure every later
     * call rethrows the cached error wrapped in GeneralSecurityException without trying again.
     */
    private synchronized AshKeyVault requireKeyVault() throws GeneralSecurityException {
        if (keyVault != null) {
            return keyVault;
        }
        if (initializationError != null) {
            throw new GeneralSecurityException(initializationError);
        }
        try {
            keyVault = new AshKeyVault(getContext());
            return keyVault;
        } catch (Exception error) {
            initializationError = error;
            throw new GeneralSecurityException(error);
        }
    }

    private Intent fileChooser(Intent target) {
        // Keep this app's own image import activity out of the chooser.
        return Intent.createChooser(target, null)
                .putExtra(
                        Intent.EXTRA_EXCLUDE_COMPONENTS,
                        new ComponentName[] {
                                new ComponentName(
                                        getContext(),
                                        SharedImagesActivity.class
                                )
                        }
                );
    }

    /**
     * Deletes entries in the directory last modified more than 24 hours ago, except the directory
     * of an active save; a missing directory is ignored because listFiles returns null.
     */
    private void removeStaleFiles(File directory) {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        long expirationTime = System.currentTimeMillis() - 86_400_000L;
        for (File file : files) {
            if (!file.equals(activeSaveDirectory) && file.lastModified() < expirationTime) {
                deleteRecursively(file);
            }
        }
    }

    /**
     * Closes every pending stream and deletes its directory under the lock, then sweeps day-old
     * session directories that no longer have a map entry.
     */
    private void clearPendingFileShares() {
        synchronized (fileShareLock) {
            for (PendingFileShare share : pendingFileShares.values()) {
                cleanupFileShare(share);
            }
            pendingFileShares.clear();
        }
        removeStaleFiles(new File(getContext().getCacheDir(), "offline-toolbox-share"));
    }

    /**
     * After five minutes an unfinished session is removed and deleted; if finish already took it
     * out of the map, nothing happens.
     */
    private void scheduleFileShareExpiry(String sessionId) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            PendingFileShare share;
            synchronized (fileShareLock) {
                share = pendingFileShares.remove(sessionId);
            }
            if (share != null) {
                cleanupFileShare(share);
            }
        }, FILE_SHARE_LIFETIME);
    }

    /**
     * Deletes the directory after five minutes whether or not the receiving app has read the file
     * yet.
     */
    private void scheduleFileCleanup(PendingFileShare share) {
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> deleteRecursively(share.directory),
                FILE_SHARE_LIFETIME
        );
    }

    /**
     * Accepts a single path component only: trimmed, 1 to 180 characters, not . or .., and free of
     * slashes, backslashes and control characters, so the file stays inside its session directory.
     */
    private static String safeFilename(String value) {
        if (value == null) {
            return null;
        }
        String name = value.trim();
        if (name.isEmpty() || name.length() > 180 || name.equals(".") || name.equals("..")) {
            return null;
        }
        for (int index = 0; index < name.length(); index += 1) {
            char character = name.charAt(index);
            if (character == '/' || character == '\\' || Character.isISOControl(character)) {
                return null;
            }
        }
        return name;
    }

    /**
     * Strips parameters and lowercases the rest; e.g. "Text/Plain; charset=utf-8" becomes
     * "text/plain". Values over 255 characters or of the wrong shape give null.
     */
    static String normalizeMimeType(String value) {
        if (value == null || value.length() > 255) {
            return null;
        }
        int parameter = value.indexOf(';');
        String base = (parameter >= 0 ? value.substring(0, parameter) : value).trim();
        if (!MIME_TYPE.matcher(base).matches()) {
            return null;
        }
        return base.toLowerCase(Locale.ROOT);
    }

    /**
     * Uses the last extension, lowercased, with MimeTypeMap, then URLConnection's name-based
     * guess, then application/octet-stream; e.g. "report.PDF" looks up "pdf", and a name with no
     * dot skips the first lookup.
     */
    private static String guessMimeType(String name) {
        int extension = name.lastIndexOf('.');
        String mimeType = extension < 0
                ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        name.substring(extension + 1).toLowerCase(Locale.ROOT)
                );
        if (mimeType == null) {
            mimeType = URLConnection.guessContentTypeFromName(name);
        }
        return mimeType != null ? mimeType : "application/octet-stream";
    }

    /**
     * Closing the stream may fail when it is already closed; the directory is deleted regardless.
     */
    private static void cleanupFileShare(PendingFileShare share) {
        try {
            share.output.close();
        } catch (Exception ignored) {
            // Best-effort cleanup must not prevent removal of the private cache tree.
        }
        deleteRecursively(share.directory);
    }

    /**
     * Depth-first delete: children go first because File.delete cannot remove a non-empty
     * directory; failures are silent.
     */
    private static void deleteRecursively(File target) {
        File[] children = target.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        target.delete();
    }

    private static boolean isValidIdentifier(String value) {
        return value != null && IDENTIFIER.matcher(value).matches();
    }

    /**
     * Compares the first eight bytes with the fixed PNG signature; shorter input is rejected.
     */
    private static boolean isPng(byte[] value) {
        byte[] signature = new byte[] {
                (byte) 0x89,
                0x50,
                0x4e,
                0x47,
                0x0d,
                0x0a,
                0x1a,
                0x0a
        };
        if (value.length < signature.length) {
            return false;
        }
        for (int index = 0; index < signature.length; index += 1) {
            if (value[index] != signature[index]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Unpadded URL-safe Base64 on one line, the same format decode accepts.
     */
    private static String encode(byte[] value) {
        return Base64.encodeToString(
                value,
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP
        );
    }

    /**
     * Returns null instead of throwing for absent, non-URL-safe, padded or undecodable input, so
     * callers can check all fields with plain null tests.
     */
    private static byte[] decode(String value) {
        if (value == null || !BASE64_URL.matcher(value).matches()) {
            return null;
        }
        try {
            return Base64.decode(
                    value,
                    Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP
            );
        } catch (IllegalArgumentException error) {
            return null;
        }
    }

    /**
     * The code doubles as the message, so the web side sees the same string either way.
     */
    private static void reject(PluginCall call, String code, Exception error) {
        call.reject(code, code, error);
    }

    /**
     * State of one chunked upload: its session directory, the target file and its open stream, the
     * announced size and optional MIME type, and the bytes written so far.
     */
    private static final class PendingFileShare {
        private final File directory;
        private final File file;
        private final FileOutputStream output;
        private final long expectedSize;
        private final String mimeType;
        /**
         * Changed only under fileShareLock while the share is in the map; finishFileShare reads it
         * after removing the share, when no chunk can reach it any more.
         */
        private long receivedSize;

        private PendingFileShare(
                File directory,
                File file,
                FileOutputStream output,
                long expectedSize,
                String mimeType
        ) {
            this.directory = directory;
            this.file = file;
            this.output = output;
            this.expectedSize = expectedSize;
            this.mimeType = mimeType;
        }

    }
}
