/*
 * The app's own image import activity: another app's share sheet sends images here, and the web
 * app opens with one shared-image parameter per image, in the order they were shared.
 */
package com.cyvania.offlinetoolbox;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SharedImagesActivity extends MainActivity {
  @Override
  protected String startParameters() {
    StringBuilder parameters = new StringBuilder();
    for (Parcelable image : sharedImages(getIntent())) {
      if (image instanceof Uri) {
        parameters.append("&shared-image=").append(Uri.encode(image.toString()));
      }
    }
    return parameters.toString();
  }

  /**
   * One stream for SEND, the list for SEND_MULTIPLE, none otherwise.
   */
  private static List<? extends Parcelable> sharedImages(Intent intent) {
    if (Intent.ACTION_SEND.equals(intent.getAction())) {
      Parcelable image = intent.getParcelableExtra(Intent.EXTRA_STREAM);
      return image != null ? Collections.singletonList(image) : Collections.emptyList();
    }
    if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
      ArrayList<Parcelable> images = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
      return images != null ? images : Collections.emptyList();
    }
    return Collections.emptyList();
  }
}
