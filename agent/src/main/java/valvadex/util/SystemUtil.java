/*
 * Class file major version of this JVM, e.g. "52.0" becomes 52.
 */
package valvadex.util;

public class SystemUtil {
	public static final int majorVersion = (int) Double.parseDouble(System.getProperty("java.class.version"));
}
