/*
 * Serves app files through FileProvider while letting a URI carry its own MIME type. contentUri
 * appends the type as a query parameter, and getType returns it after normalization for
 * three-segment shared_files paths. This happens only when the caller is this app or holds read
 * permission on the URI; otherwise FileProvider's own type is returned.
 */
package com.cyvania.offlinetoolbox;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Process;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.List;

public final class SharedFileProvider extends FileProvider {
  private static final String MIME_PARAMETER = "mimeType";

  static Uri contentUri(Context context, File file, String mimeType) {
    Uri base = getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    return base.buildUpon().appendQueryParameter(MIME_PARAMETER, mimeType).build();
  }

  @Override
  public String getType(Uri uri) {
    String applicationType = super.getType(uri);
    List<String> segments = uri.getPathSegments();
    if (segments.size() == 3 && "shared_files".equals(segments.get(0))) {
      Context context = getContext();
      int callerUid = Binder.getCallingUid();
      boolean isOwner = callerUid == Process.myUid();
      boolean hasGrant = context != null
        && context.checkUriPermission(
          uri,
          Binder.getCallingPid(),
          callerUid,
          Intent.FLAG_GRANT_READ_URI_PERMISSION
        ) == PackageManager.PERMISSION_GRANTED;
      // Callers without ownership or a read grant get the extension-based type, so the query
      // parameter alone cannot change what they see.
      if (isOwner || hasGrant) {
        String trustedMimeType = AshNativePlugin.normalizeMimeType(
          uri.getQueryParameter(MIME_PARAMETER)
        );
        if (trustedMimeType != null) {
          return trustedMimeType;
        }
      }
    }
    return applicationType;
  }
}
