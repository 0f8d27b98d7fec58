package org.apache.hadoop.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.classification.InterfaceStability;

/**
 * Loads the native hadoop library and the native cmx library (libcmx).
 *
 * This class takes the place of hadoop-common's class of the same name: it keeps all its public
 * members, with the same behaviour, and adds {@link #buildSupportsCmx()}.
 */
@InterfaceAudience.Private
@InterfaceStability.Unstable
public final class NativeCodeLoader {

  private static final Log LOG =
    LogFactory.getLog(NativeCodeLoader.class.getName());

  private static boolean nativeCodeLoaded = load("hadoop");

  private static boolean cmxLoaded = load("cmx");

  private NativeCodeLoader() {}

  private static boolean load(String name) {
    try {
      System.loadLibrary(name);
      LOG.debug("Loaded the native " + name + " library");
      return true;
    } catch (Throwable t) {
      LOG.debug("Failed to load the native " + name + " library with error: " + t);
      LOG.debug("java.library.path=" + System.getProperty("java.library.path"));
      return false;
    }
  }

  /**
   * Check if native-hadoop code is loaded for this platform.
   *
   * @return <code>true</code> if native-hadoop is loaded,
   *         else <code>false</code>
   */
  public static boolean isNativeCodeLoaded() {
    return nativeCodeLoaded;
  }

  /**
   * @return <code>true</code> if the native cmx library is loaded, else <code>false</code>
   */
  public static boolean buildSupportsCmx() {
    return cmxLoaded;
  }

  /**
   * Returns true only if this build was compiled with support for ISA-L.
   */
  public static native boolean buildSupportsIsal();

  /**
   * Returns true only if this build was compiled with support for ZStandard.
   */
  public static native boolean buildSupportsZstd();

  /**
   * Returns true only if this build was compiled with support for openssl.
   */
  public static native boolean buildSupportsOpenssl();

  public static native String getLibraryName();
}
