package com.raldefen.realfire.internal.connection.metadata.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Outcome of reading metadata files from an org: the files read, those that could not be read
 * and the errors met on the way.
 */
@Getter
@Setter
public class ReadMetadataFilesResult {
	private List<String> files = new ArrayList<>();
	private List<String> filesNotRead = new ArrayList<>();
	private List<Throwable> errors = new ArrayList<>();

	public void addFile(String file) {
		files.add(file);
	}

	public void addFileNotRead(String file) {
		filesNotRead.add(file);
	}
}
