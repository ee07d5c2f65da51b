/*
 * React Native native module, registered as "Download", that fetches an image from a URL, decodes
 * it to a Bitmap, re-encodes it as a quality-100 JPEG under a random hex name and saves it. On
 * Android Q and later the file goes into the MediaStore Downloads collection; on older releases it
 * is written straight into the external storage root. Either path then asks the media scanner to
 * index the file. Every outcome reaches JavaScript as one string passed to the callback.
 */
package com.dratarex;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import io.invertase.firebase.app.ReactNativeFirebaseApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Objects;

public class Download extends ReactContextBaseJavaModule {
    public Download(ReactApplicationContext context) {
        super(context);
    }

    /**
     * Downloads specified image from given uri
     * @param uri image uri
     * @param callback result callback
     */
    @ReactMethod
    public void downloadImg(String uri, Callback callback) {
        // The permission check gates both branches. Without WRITE_EXTERNAL_STORAGE nothing is
        // fetched, and requestPermission answers the callback instead, so JavaScript must call
        // again after the grant.
        if(checkPermission()) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    InputStream in = new URL(uri).openStream();
                    // decodeStream returns null for data that is not an image. The later compress
                    // call then throws, and the caller receives "unexpectedError".
                    Bitmap bm = BitmapFactory.decodeStream(in);
                    in.close();

                    // The name is the hex form of a random double's bit pattern, up to 16 hex
                    // digits plus ".jpg". This branch does not check for an existing entry with
                    // the same name.
                    String imageName = Long.toHexString(Double.doubleToLongBits(Math.random())) + ".jpg";

                    ContentValues contentValues = new ContentValues();
                    contentValues.put(MediaStore.Downloads.DISPLAY_NAME, imageName);
                    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);

                    ContentResolver contentResolver = ReactNativeFirebaseApp.getApplicationContext().getContentResolver();
                    // A null result throws, so the caller gets "unexpectedError".
                    Uri imageUri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);

                    try (OutputStream os = contentResolver.openOutputStream(Objects.requireNonNull(imageUri))) {
                        bm.compress(Bitmap.CompressFormat.JPEG, 100, os);
                        os.flush();
                    } catch (Exception e) {
                        // Removing the inserted row keeps a failed write from leaving an empty
                        // Downloads entry. Rethrowing lets the outer catch report the failure.
                        contentResolver.delete(imageUri, null, null);
                        throw e;
                    }

                    // The scan callback is null, so "finished" is sent without waiting for
                    // indexing to complete.
                    MediaScannerConnection.scanFile(
                            getCurrentActivity(),
                            new String[] { imageUri.getPath() },
                            new String[] { "image/jpeg" },
                            null);

                    callback.invoke("finished");
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.invoke("unexpectedError");
                }
            }
            else {
                try {
                    InputStream in = new URL(uri).openStream();
                    Bitmap bm=BitmapFactory.decodeStream(in);
                    in.close();

                    // Files go directly into the external storage root. The result of mkdirs is
                    // ignored.
                    String toSaveString=Environment.getExternalStorageDirectory().toString();

                    File file=new File(toSaveString);
                    file.mkdirs();

                    String imageName = Long.toHexString(Double.doubleToLongBits(Math.random())) + ".jpg";

                    File toSave=new File(file,imageName);
                    // An older file that happens to share the random name is replaced.
                    if(toSave.exists()) {
                        toSave.delete();
                    }

                    try (OutputStream fOut = new FileOutputStream(toSave)) {
                        bm.compress(Bitmap.CompressFormat.JPEG,100,fOut);
                        fOut.flush();
                    } catch (Exception e) {
                        // The partial file is deleted before rethrowing, so a failed write leaves
                        // nothing on disk.
                        toSave.delete();
                        throw e;
                    }

                    MediaScannerConnection.scanFile(
                            getCurrentActivity(),
                            new String[] { toSave.getPath() },
                            new String[] { "image/jpeg" },
                            null);

                    callback.invoke("finished");
                } catch(Exception e) {
                    e.printStackTrace();
                    callback.invoke("unexpectedError");
                }
            }
        }
        else {
            requestPermission(callback);
        }
    }

    /**
     * Passed to requestPermissions. This class never reads the grant result; JavaScript is told to
     * retry instead.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;

    private boolean checkPermission() {
        int result = ContextCompat.checkSelfPermission(getCurrentActivity(), WRITE_EXTERNAL_STORAGE);

        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        return false;
    }

    private void requestPermission(Callback callback){
        // When a rationale should be shown, the module does not prompt and returns
        // "allowPermission" so JavaScript can explain first. Otherwise it prompts and returns
        // "downloadAgain" at once, before the user answers.
        if(ActivityCompat.shouldShowRequestPermissionRationale(getCurrentActivity(), WRITE_EXTERNAL_STORAGE)) {
            callback.invoke("allowPermission");
        } else {
            ActivityCompat.requestPermissions(getCurrentActivity(), new String[]{WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
            callback.invoke("downloadAgain");
        }
    }

    @NonNull
    @Override
    public String getName() {
        // JavaScript looks up the module under this name.
        return "Download";
    }
}
