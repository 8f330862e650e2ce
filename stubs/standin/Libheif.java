/*
 * Stand-in for the device's HEIF codec, which Robolectric does not have: shadows of BitmapFactory
 * and ImageDecoder (registered in robolectric.properties) that hand HEIF files to Debian's libheif
 * tools, heif-info for the header and heif-convert for the pixels, and leave every other file to
 * Robolectric. The decoded bitmap is always a software ARGB_8888 one in sRGB, which is what
 * HeifImageDecoder asks the decoder for, so its header listener is not called.
 */
package standin;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

public final class Libheif {
  private static final Pattern PRIMARY_IMAGE = Pattern.compile("image: (\\d+)x(\\d+) .*primary");

  private Libheif() {}

  /** Width and height of the primary image, or null when libheif does not read the file. */
  private static int[] size(File file) {
    try {
      Process info = new ProcessBuilder("heif-info", file.getPath()).redirectErrorStream(true).start();
      String output = new String(info.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      Matcher matcher = PRIMARY_IMAGE.matcher(output);
      if (info.waitFor() != 0 || !matcher.find()) {
        return null;
      }
      return new int[] {Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2))};
    } catch (IOException | InterruptedException error) {
      return null;
    }
  }

  private static Bitmap decode(File file) throws IOException {
    File png = File.createTempFile("heif-", ".png");
    try {
      Process convert = new ProcessBuilder("heif-convert", file.getPath(), png.getPath())
          .redirectErrorStream(true)
          .start();
      convert.getInputStream().readAllBytes();
      BufferedImage image = convert.waitFor() == 0 ? ImageIO.read(png) : null;
      if (image == null) {
        throw new IOException("heif-convert could not decode " + file);
      }
      int width = image.getWidth();
      int height = image.getHeight();
      int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
      return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    } catch (InterruptedException error) {
      throw new IOException(error);
    } finally {
      Files.deleteIfExists(png.toPath());
    }
  }

  @Implements(BitmapFactory.class)
  public static class Bounds extends ShadowBitmapFactory {
    @Implementation
    protected static Bitmap decodeFile(String pathName, BitmapFactory.Options options) {
      int[] size = options != null && options.inJustDecodeBounds ? size(new File(pathName)) : null;
      if (size == null) {
        return ShadowBitmapFactory.decodeFile(pathName, options);
      }
      options.outMimeType = "image/heif";
      options.outWidth = size[0];
      options.outHeight = size[1];
      return null;
    }
  }

  @Implements(ImageDecoder.class)
  public static class Decoder extends ShadowImageDecoder {
    @Implementation
    protected static Bitmap decodeBitmap(
        ImageDecoder.Source source,
        ImageDecoder.OnHeaderDecodedListener listener
    ) throws IOException {
      Object file = ReflectionHelpers.hasField(source.getClass(), "mFile")
          ? ReflectionHelpers.getField(source, "mFile")
          : null;
      if (file instanceof File && size((File) file) != null) {
        return decode((File) file);
      }
      return reflector(Original.class).decodeBitmap(source, listener);
    }
  }

  @ForType(ImageDecoder.class)
  interface Original {
    @Static
    @Direct
    Bitmap decodeBitmap(ImageDecoder.Source source, ImageDecoder.OnHeaderDecodedListener listener)
        throws IOException;
  }
}
