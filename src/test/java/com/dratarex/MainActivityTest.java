/*
 * Robolectric tests for the main activity and the Download module's image download. Each test
 * launches a fresh MainActivity, and downloadImg reaches the module through the application's
 * React host, returning the status string the module passes to its callback. The tests cover a PNG
 * saved as a JPEG to MediaStore Downloads or, on SDK 28, to external storage; a non-image that
 * saves nothing; and the two outcomes when the write permission is not granted.
 */
package com.dratarex;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.*;
import android.widget.TextView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.io.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private MainActivity activity;

  @Before
  public void launch() {
    // setup() runs the activity through onResume, where the ReactActivity stub hands it to the
    // React context as the current activity.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  private String downloadImg(String uri) {
    // A one-element array lets the lambda store the callback's first argument; it is read right
    // after the call, so it stays null unless the module calls back before downloadImg returns.
    String[] result = new String[1];
    ((Download) ((MainApplication) activity.getApplication()).getReactNativeHost().getCurrentReactContext()
        .getNativeModule("Download")).downloadImg(uri, args -> result[0] = (String) args[0]);
    return result[0];
  }

  private String downloadPng() throws IOException {
    // Granting the permission moves the download past the permission checks that the last two
    // tests exercise.
    shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
    File png = File.createTempFile("image", ".png");
    try (OutputStream out = new FileOutputStream(png)) {
      // A 2x2 PNG gives a real image file, whose file: URI becomes the download source.
      Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return downloadImg(png.toURI().toString());
  }

  /**
   * JPEG data begins with the start-of-image marker bytes FF D8, so a PNG saved unconverted would
   * fail here.
   */
  private static void assertJpeg(InputStream in) throws IOException {
    assertEquals(0xFF, in.read());
    assertEquals(0xD8, in.read());
  }

  @Test
  public void launches() {
    // The ReactActivity stub shows the main component name as text, so this checks that name.
    assertEquals("drataRex", ((TextView) shadowOf(activity).getContentView()).getText().toString());
  }

  @Test
  public void downloadSavesJpegToDownloads() throws IOException {
    assertEquals("finished", downloadPng());
    ContentResolver resolver = activity.getContentResolver();
    // With no selection every row comes back; indices 0, 1 and 2 below follow this projection's
    // order.
    try (Cursor row = resolver.query(EXTERNAL_CONTENT_URI, new String[] {"_id", "_display_name", "relative_path"}, null, null, null)) {
      assertTrue(row.moveToFirst());
      // The display name must be lowercase hex digits plus .jpg, for example "3fa9.jpg".
      assertTrue(row.getString(1).matches("[0-9a-f]+\\.jpg"));
      assertTrue(row.getString(2).startsWith("Download"));
      assertJpeg(resolver.openInputStream(ContentUris.withAppendedId(EXTERNAL_CONTENT_URI, row.getLong(0))));
    }
  }

  @Test
  @Config(sdk = 28)
  public void downloadSavesJpegToExternalStorageBeforeAndroid10() throws IOException {
    assertEquals("finished", downloadPng());
    // On SDK 28 the file is expected directly in external storage; the filter keeps only .jpg
    // names and the first match is checked.
    File[] saved = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.endsWith(".jpg"));
    assertJpeg(new FileInputStream(saved[0]));
  }

  @Test
  @Config(sdk = {28, 35})
  public void downloadOfNonImageGivesUnexpectedErrorAndSavesNothing() throws IOException {
    shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
    // With invalid data disallowed, Robolectric's BitmapFactory gives no bitmap for data that is
    // not an image, so decoding the text file fails.
    ShadowBitmapFactory.setAllowInvalidImageData(false);
    // createTempFile leaves the .txt file empty.
    assertEquals("unexpectedError", downloadImg(File.createTempFile("text", ".txt").toURI().toString()));
    // Runs under both SDKs, checking the storage each would use: the directory listing before 29,
    // MediaStore rows from 29 on.
    if (Build.VERSION.SDK_INT < 29) assertEquals(0, Environment.getExternalStorageDirectory().list().length);
    else assertEquals(0, activity.getContentResolver().query(EXTERNAL_CONTENT_URI, null, null, null, null).getCount());
  }

  @Test
  public void withoutPermissionAsksToAllowWhenRationaleIsDue() {
    // The permission is never granted in this test; with a rationale due, the module is expected
    // to report it and request nothing.
    shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
    assertEquals("allowPermission", downloadImg("not a url"));
    assertNull(shadowOf(activity).getLastRequestedPermission());
  }

  @Test
  public void withoutPermissionRequestsItAndAsksToDownloadAgain() {
    // Rationale defaults to false here, so the module should request the permission with request
    // code 1 and ask for a retry.
    assertEquals("downloadAgain", downloadImg("not a url"));
    assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
  }
}
