import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * This class implements a BundleActivator used to start and stop the isync bundle.
 *
 */
public class ISyncBundleActivator implements BundleActivator {

  /**
   * Called whenever the OSGi framework starts our bundle
   */
  public void start(BundleContext bc) throws Exception {

    // Load the native libraries for the current platform

    String osname = System.getProperty("os.name").toLowerCase();

    // Only the os.name substring picks the library set, so any other platform loads no native
    // library here and the provider class below may then fail to initialise.
    if (osname.indexOf("symbian") >= 0 || osname.indexOf("windows") >= 0 ||
		osname.indexOf("palm") >= 0 ) {

	// Load order matters, since each later library may link against the ones already loaded; keep
	// the sequence when adding libraries.
	System.loadLibrary("wbxmllib");
	System.loadLibrary("isyncxpt");
	System.loadLibrary("isyncstat");
	System.loadLibrary("isyncore");
	System.loadLibrary("isyncconf");
	System.loadLibrary("imsafile");
	System.loadLibrary("imsadb2e");
	System.loadLibrary("imsaconfig");

    } else if (osname.indexOf("linux") >= 0 || osname.indexOf("neutrino") >= 0){

	// These platforms load "wbxml" where the branch above loads "wbxmllib"; the other seven names
	// match.
	System.loadLibrary("wbxml");
	System.loadLibrary("isyncxpt");
	System.loadLibrary("isyncstat");
	System.loadLibrary("isyncore");
	System.loadLibrary("isyncconf");
	System.loadLibrary("imsafile");
	System.loadLibrary("imsadb2e");
	System.loadLibrary("imsaconfig");
    }

    /** load the SSL library on palm.
     */
    if (osname.indexOf("palm") >= 0) {
	// A platform whose name holds "palm" loads the eight common libraries first, then this one.
	System.loadLibrary("SSLlib");
    }

    // Load the ISync provider class
     try {
         // Loading the class by name runs its static initialiser.
         Class.forName("com.ibm.mobileservices.isync.db2e.jni.DB2eISyncProvider");

     } catch (NoClassDefFoundError | ClassNotFoundException e) {
    	/**
    	 * The provider is optional.
    	 */
     }

  }

  /**
   * Called whenever the OSGi framework stops our bundle
   */
  public void stop(BundleContext bc) throws Exception {
  }

}
