package com.elderex.tools;

public class FileHelper {
	/**
	 * Upper-case suffix of the path's last segment, e.g. "PNG"; "JPG" when it has none (as with
	 * content:// uris).
	 */
	public static String GetImageExtension(String path) {
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return dot < 0 || dot == name.length() - 1 ? "JPG" : name.substring(dot + 1).toUpperCase();
	}
}
