package com.raldefen.realfire.internal.metadata.search.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * What to look for in the metadata files: the text, and where. Empty connections mean all
 * connections, empty folders the whole metadata folder, empty file names every file.
 */
@Getter
@Setter
@Accessors(chain = true)
public class MetadataSearchRequest {
	private String searchText;
	private String replaceText;
	private boolean caseSensitive;
	private boolean regex;
	private List<String> connections = new ArrayList<>();
	private List<String> folders = new ArrayList<>();
	private List<String> fileNames = new ArrayList<>();
}
