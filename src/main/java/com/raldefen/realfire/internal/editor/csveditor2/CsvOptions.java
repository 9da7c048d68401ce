package com.raldefen.realfire.internal.editor.csveditor2;

/**
 * Reading options of a CSV file; the reader's defaults apply.
 */
public class CsvOptions {
}
