package unnamed;

/**
 * Stand-in for the missing decryptor of the app's hidden constants: it decodes nothing. The
 * address for a constant is the system property named by that constant (set by a run or a test to
 * point at the stand-ins of stubs/); without one the constant comes back as it is.
 */
public class AesDecryptor {

	public static String decrypt(String constant) {
		return System.getProperty(constant, constant);
	}
}
