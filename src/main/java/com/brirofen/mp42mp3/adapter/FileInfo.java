/*
 * One entry of a folder listing, holding its path, name, kind and a timestamp. The constructor's
 * boolean picks the kind, which isDirectory and toString read back.
 */
package com.brirofen.mp42mp3.adapter;

public class FileInfo {

	public enum FileType { FILE, DIRECTORY }

	public String filePath;
	public String fileName;
	public FileType fileType;
	public long fileDatetime;

	public FileInfo(String filePath, String fileName, boolean isDirectory, long fileDatetime) {
		this.filePath = filePath;
		this.fileName = fileName;
		this.fileType = isDirectory ? FileType.DIRECTORY : FileType.FILE;
		this.fileDatetime = fileDatetime;
	}

	public String getFilePath() {
		return filePath;
	}

	public boolean isDirectory() {
		return fileType == FileType.DIRECTORY;
	}

	/**
	 * The row text: the name, and a trailing "/" for a folder.
	 */
	@Override
	public String toString() {
		return isDirectory() ? fileName + "/" : fileName;
	}
}
