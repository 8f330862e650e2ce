/*
 * Checks startup: the main activity loads the web app with the English locale and registers the
 * AshNative plugin, and shared images become encoded shared-image parameters in the given order.
 */
package com.cyvania.offlinetoolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest extends ConsoleTestBase {
  @Test
  public void mainActivityLoadsTheWebAppWithThePlugin() throws Exception {
    assertEquals("https://localhost/index.html?app-locale=en", loaded);
    assertNotNull(console.activity.getBridge().getPlugin("AshNative"));
  }

  @Test
  public void sharedImagesOpenInTheWebAppInOrder() throws Exception {
    printed = console.step(":share-images content://media/image/2 content://files/a%20b.png");
    // The %20 in the second URI is encoded again as %2520.
    assertEquals(
        "https://localhost/index.html?app-locale=en"
            + "&shared-image=content%3A%2F%2Fmedia%2Fimage%2F2"
            + "&shared-image=content%3A%2F%2Ffiles%2Fa%2520b.png",
        printedAfter("loaded ")
    );
  }
}
