package com.raldefen.realfire.internal.reports.emaillog.model;

/** An email log file of the org, as listed on a connection; callers name only the type. */
public class EmailLogFile {
}
