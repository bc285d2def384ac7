/*
 * Exposes the native library's version string through javaupm_rf22JNI.
 */
package mellatia;

public class javaupm_rf22 implements javaupm_rf22Constants {
  public static String getVersion() {
    return javaupm_rf22JNI.getVersion();
  }
}
