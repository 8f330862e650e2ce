/*
 * Converts a HEIF or HEIC file into a PNG named decoded.png in the same directory and returns that
 * file. decode first reads only the header to check the MIME type and size. It then decodes with
 * ImageDecoder on API 28 and later, or with BitmapFactory plus a manual EXIF rotation, and
 * recycles the bitmap after compressing it. The method is synchronized because every call writes
 * the same output name.
 */
package com.cyvania.offlinetoolbox;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

final class HeifImageDecoder {
  /**
   * Limit on width times height: for example, 8000 x 6000 = 48,000,000 is rejected, while 6000 x
   * 4000 = 24,000,000 passes.
   */
  private static final long MAX_PIXELS = 40_000_000L;

  private HeifImageDecoder() {}

  static synchronized File decode(File source) throws IOException {
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    // This bounds-only pass reads size and MIME type without allocating pixels; an undecodable
    // file leaves outMimeType null and fails the check.
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(source.getPath(), bounds);
    if (!"image/heif".equals(bounds.outMimeType) && !"image/heic".equals(bounds.outMimeType)) {
      throw new IOException("INVALID_IMAGE");
    }
    // The long cast keeps the product from overflowing int.
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0
        || (long) bounds.outWidth * bounds.outHeight > MAX_PIXELS) {
      throw new IOException("IMAGE_TOO_LARGE");
    }

    Bitmap bitmap;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(source), (decoder, info, imageSource) -> {
        // Pixels are kept in ordinary memory for compress, and colors are converted to sRGB.
        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
        decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB));
      });
    } else {
      bitmap = decodeOlderAndroid(source);
    }
    File output = new File(source.getParentFile(), "decoded.png");
    try (FileOutputStream stream = new FileOutputStream(output)) {
      if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
        throw new IOException("IMAGE_DECODE_FAILED");
      }
    } finally {
      bitmap.recycle();
    }
    return output;
  }

  private static Bitmap decodeOlderAndroid(File source) throws IOException {
    ExifInterface exif = new ExifInterface(source.getPath());
    int orientation = exif.getAttributeInt(
        ExifInterface.TAG_ORIENTATION,
        ExifInterface.ORIENTATION_NORMAL
    );
    Matrix matrix = new Matrix();
    // BitmapFactory does not apply EXIF orientation, so the matrix reproduces it. Transpose and
    // transverse are a rotation followed by a horizontal mirror.
    switch (orientation) {
      case ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1, 1);
      case ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1, -1);
      case ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90);
      case ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180);
      case ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90);
      case ExifInterface.ORIENTATION_TRANSPOSE -> {
        matrix.setRotate(90);
        matrix.postScale(-1, 1);
      }
      case ExifInterface.ORIENTATION_TRANSVERSE -> {
        matrix.setRotate(-90);
        matrix.postScale(-1, 1);
      }
      default -> {
        // No transformation is applied.
      }
    }

    Bitmap sourceBitmap = BitmapFactory.decodeFile(source.getPath());
    if (sourceBitmap == null) {
      throw new IOException("IMAGE_DECODE_FAILED");
    }
    // Upright images skip the second full-size copy.
    if (matrix.isIdentity()) {
      return sourceBitmap;
    }
    try {
      return Bitmap.createBitmap(
          sourceBitmap,
          0,
          0,
          sourceBitmap.getWidth(),
          sourceBitmap.getHeight(),
          matrix,
          true
      );
    } finally {
      sourceBitmap.recycle();
    }
  }
}
