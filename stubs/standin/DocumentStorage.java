/*
 * Stand-in for the document storage behind the system "create document" picker: a content provider
 * whose content://documents.standin/<name> URIs read and write the file <name> in one folder, the
 * one given to install().
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

import org.robolectric.Robolectric;

public final class DocumentStorage extends ContentProvider {
  public static final String AUTHORITY = "documents.standin";
  private static File folder;

  public static void install(File documents) {
    folder = documents;
    Robolectric.setupContentProvider(DocumentStorage.class, AUTHORITY);
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    return ParcelFileDescriptor.open(
        new File(folder, uri.getLastPathSegment()),
        ParcelFileDescriptor.parseMode(mode)
    );
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  // The picker's caller only opens the document; the members below are not used.
  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
    return null;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    return 0;
  }
}
