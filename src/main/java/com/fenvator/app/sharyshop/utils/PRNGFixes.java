package com.fenvator.app.sharyshop.utils;

import android.os.Build;
import android.os.Process;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Provider;
import java.security.SecureRandomSpi;
import java.security.Security;

/**
 * Works around the weak SecureRandom seeding of Android 4.1 to 4.3 (API 16 to 18): OpenSSL's
 * generator gets seeded from /dev/urandom, and a provider that reads /dev/urandom directly becomes
 * the first source of new SecureRandom instances. Other versions need nothing.
 * apply() does this once per process; later calls return at once.
 */
public final class PRNGFixes {

	private static final File URANDOM = new File("/dev/urandom");

	private static boolean applied;

	private PRNGFixes() {
	}

	/**
	 * @throws SecurityException if the generator could not be fixed
	 */
	public static synchronized void apply() {
		if (applied)
			return;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			seedOpenSsl();
			Security.insertProviderAt(new UrandomProvider(), 1);
		}
		applied = true;
	}

	private static void seedOpenSsl() {
		try {
			ByteArrayOutputStream seed = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(seed);
			out.writeLong(System.currentTimeMillis());
			out.writeLong(System.nanoTime());
			out.writeInt(Process.myPid());
			out.writeInt(Process.myUid());
			out.writeUTF(String.valueOf(Build.FINGERPRINT));
			out.close();

			Class<?> nativeCrypto = Class.forName("org.apache.harmony.xnet.provider.jsse.NativeCrypto");
			nativeCrypto.getMethod("RAND_seed", byte[].class).invoke(null, (Object) seed.toByteArray());
			int read = (Integer) nativeCrypto.getMethod("RAND_load_file", String.class, long.class)
					.invoke(null, URANDOM.getPath(), 1024L);
			if (read != 1024)
				throw new IOException("Read " + read + " bytes from " + URANDOM);
		} catch (Exception e) {
			throw new SecurityException("Could not seed OpenSSL's PRNG", e);
		}
	}

	private static final class UrandomProvider extends Provider {

		UrandomProvider() {
			super("UrandomPRNG", 1.0, "SHA1PRNG that reads /dev/urandom");
			put("SecureRandom.SHA1PRNG", UrandomSpi.class.getName());
			put("SecureRandom.SHA1PRNG ImplementationType", "Software");
		}
	}

	/**
	 * Instantiated by name through UrandomProvider, hence public.
	 */
	public static final class UrandomSpi extends SecureRandomSpi {

		private static final Object LOCK = new Object();
		private static DataInputStream input;

		/**
		 * Writing to /dev/urandom mixes the seed into the kernel's pool; it never replaces it.
		 */
		@Override
		protected void engineSetSeed(byte[] seed) {
			try {
				FileOutputStream out = new FileOutputStream(URANDOM);
				try {
					out.write(seed);
				} finally {
					out.close();
				}
			} catch (IOException ignored) {
				// Some devices do not allow writing; the pool is good without the seed.
			}
		}

		@Override
		protected void engineNextBytes(byte[] bytes) {
			try {
				synchronized (LOCK) {
					if (input == null)
						input = new DataInputStream(new FileInputStream(URANDOM));
					input.readFully(bytes);
				}
			} catch (IOException e) {
				throw new SecurityException("Could not read " + URANDOM, e);
			}
		}

		@Override
		protected byte[] engineGenerateSeed(int numBytes) {
			byte[] seed = new byte[numBytes];
			engineNextBytes(seed);
			return seed;
		}
	}
}
