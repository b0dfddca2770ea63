package com.fenvator.app.sharyshop.utils.tracking;

import android.content.Context;

import com.fenvator.app.sharyshop.globals.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * A random ID made on first use and kept in the app's private files, so it stays the same until
 * the app is uninstalled or its data is cleared.
 */
public final class InstallationId {

	private static final String FILE_NAME = "INSTALLATION";

	private static String id;

	private InstallationId() {
	}

	public static synchronized String id(Context context) throws IOException {
		if (id == null) {
			File file = new File(context.getFilesDir(), FILE_NAME);
			// An empty file is left by a write that failed; it gets a new ID.
			if (file.length() == 0) {
				FileOutputStream out = new FileOutputStream(file);
				try {
					out.write(UUID.randomUUID().toString().getBytes(Constants.UTF8_CHARSET));
				} finally {
					out.close();
				}
			}
			RandomAccessFile in = new RandomAccessFile(file, "r");
			try {
				byte[] bytes = new byte[(int) in.length()];
				in.readFully(bytes);
				id = new String(bytes, Constants.UTF8_CHARSET);
			} finally {
				in.close();
			}
		}
		return id;
	}
}
