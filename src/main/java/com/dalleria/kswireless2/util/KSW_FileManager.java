/*
 * Reads and writes whole strings in the app's private file storage through the given Context,
 * reporting failures as null or false instead of throwing.
 */
package com.dalleria.kswireless2.util;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class KSW_FileManager {
	Context context = null;

	public KSW_FileManager(Context context) {
		this.context = context;
	}

	public String readFile(String fileName) {
		FileInputStream fis = null;
		try {
			fis = context.openFileInput(fileName);
			if (fis == null) {
				return null;
			}
			// available() is taken as the file size, and a single read fills the buffer. The text
			// uses the default charset.
			byte[] b = new byte[fis.available()];
			fis.read(b);

			return new String(b);
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			return null;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * MODE_PRIVATE without append replaces any earlier content. Returns false on any IOException,
	 * including one from openFileOutput.
	 */
	public boolean writeFile(String fileName, String data) {
		FileOutputStream fos = null;

		try {
			fos = context
					.openFileOutput(fileName, Context.MODE_PRIVATE);
			fos.write(data.getBytes());
			fos.flush();
			fos.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
