package com.raldefen.realfire.internal.export;

/**
 * Specifies the action to be taken when writing to an Excel
 * workbook that already contains existing data.
 */
public enum ExcelWriteMode {

    /**
     * The existing output file will be replaced with a new one, so all the
     * current data will be deleted
     */
    replace_file,

    /**
     * A sheet will be added to the existing file
     */
    add_sheet

}
