/*
 * Uploads HEIF bytes from test resources through the console and asks decodeHeifImage to turn the
 * session into a PNG, whose URI the reply carries. One test compares that PNG with a resource
 * source image pixel by pixel, allowing each channel to differ by one. The other shows refusals
 * for a non-HEIF body, a different filename, and an upload short of its declared size.
 */
package com.cyvania.offlinetoolbox;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

public class HeifTest extends ConsoleTestBase {
  private static byte[] resource(String name) throws Exception {
    try (InputStream stream = HeifTest.class.getResourceAsStream("/" + name)) {
      return stream.readAllBytes();
    }
  }

  private static int[] pixels(BufferedImage image) {
    // getRGB packs each pixel as one ARGB int, reading rows with the image width as stride.
    return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
  }

  @Test
  public void anUploadedHeifBecomesAPng() throws Exception {
    String sessionId = upload("'filename':'input.heif'", resource("input.heif"));
    Uri decoded = Uri.parse(resolves("decodeHeifImage {'sessionId':'" + sessionId + "'}").getString("uri"));
    assertEquals("decoded.png", decoded.getLastPathSegment());
    BufferedImage source = ImageIO.read(HeifTest.class.getResource("/source.png"));
    // The returned URI's path is opened directly as a file.
    BufferedImage png = ImageIO.read(new File(decoded.getPath()));
    assertEquals(source.getWidth() + "x" + source.getHeight(), png.getWidth() + "x" + png.getHeight());
    // heif-enc's lossless mode is exact to within one step per channel.
    int[] expected = pixels(source);
    int[] actual = pixels(png);
    for (int index = 0; index < expected.length; index += 1) {
      for (int shift = 0; shift < 32; shift += 8) {
        // Shifts of 0, 8, 16 and 24 isolate blue, green, red and alpha in turn, and the delta of 1
        // allows each to be off by one.
        assertEquals(expected[index] >>> shift & 0xff, actual[index] >>> shift & 0xff, 1);
      }
    }
  }

  @Test
  public void onlyACompleteHeifNamedInputHeifDecodes() throws Exception {
    byte[] heif = resource("input.heif");
    // The name is input.heif but the body is the PNG resource, so decoding fails.
    String png = upload("'filename':'input.heif'", resource("source.png"));
    rejects("IMAGE_DECODE_FAILED", "decodeHeifImage {'sessionId':'" + png + "'}");
    rejects("IMAGE_DECODE_FAILED", "decodeHeifImage {'sessionId':'" + upload("'filename':'photo.heif'", heif) + "'}");
    resolves("cancelFileShare {'sessionId':'" + png + "'}");
    // The declared size is one byte over the file's length, and with no chunk appended the upload
    // is incomplete.
    String partial = resolves("beginFileShare {'filename':'input.heif','size':" + (heif.length + 1) + "}").getString("sessionId");
    rejects("IMAGE_DECODE_FAILED", "decodeHeifImage {'sessionId':'" + partial + "'}");
  }
}
