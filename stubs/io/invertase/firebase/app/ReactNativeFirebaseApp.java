// Stand-in for @react-native-firebase/app: keeps the application context for the modules.
package io.invertase.firebase.app;

import android.content.Context;

public class ReactNativeFirebaseApp {
  private static Context applicationContext;

  public static void setApplicationContext(Context context) {
    applicationContext = context;
  }

  public static Context getApplicationContext() {
    return applicationContext;
  }
}
