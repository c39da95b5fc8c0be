/*
 * Extracts a zip stream into a target directory. unzipRemotePackage opens the file named by the
 * zip location inside the target directory, and unzip opens the asset of that name. Both hand
 * their stream to the private loop, which recreates every entry under the target.
 * checkContentExists reports whether an earlier extraction left the database file in place.
 */
package com.velderex.TMZ_Den_Haag;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a content package (data.db at its root, html/ beside it) into unzipLocation, either the
 * downloaded unzipLocation + zipLocation or the package of that name in the app's assets.
 */
public class Decompress
{
	private String _zipLocation;
	private String _unzipLocation;
	private Context _context;
	
	public Decompress(String zipLocation, String unzipLocation, Context context) {
		_zipLocation = zipLocation;
		_unzipLocation = unzipLocation;
		_context = context;
	}
	
	public boolean checkContentExists(Context context) {
		// The path is built by plain concatenation, so _unzipLocation must end with a separator,
		// as the callers' files-dir paths ending in "/" do.
		return new File(_unzipLocation + DatabaseHelper.DB_NAME_ZIP).exists();
	}
	
	public void unzipRemotePackage() throws IOException {
		unzip(new FileInputStream(_unzipLocation + _zipLocation));
	}
	
	public void unzip() throws IOException {
		unzip(_context.getAssets().open(_zipLocation));
	}
	
	private void unzip(InputStream inputStream) throws IOException {
		ZipInputStream zipInputStream = new ZipInputStream(inputStream);
		ZipEntry zipEntry;
		byte[] buffer = new byte[1024];
		
		while ((zipEntry = zipInputStream.getNextEntry()) != null) {
			File file = new File(_unzipLocation, zipEntry.getName());
			
			if (zipEntry.isDirectory()) {
				file.mkdirs();
			} else {
				// Parent folders are created for every file entry, so an entry such as
				// html/page.html is written even when the zip lists no directory entry for html/.
				file.getParentFile().mkdirs();
				FileOutputStream fileOutputStream = new FileOutputStream(file);
				int count;
				// read returns -1 at the end of the current entry, which ends the copy for that
				// file only; getNextEntry then moves on to the next entry.
				while ((count = zipInputStream.read(buffer)) > 0) {
					fileOutputStream.write(buffer, 0, count);
				}
				fileOutputStream.close();
			}
			zipInputStream.closeEntry();
		}
		zipInputStream.close();
	}
}
