package com.raldefen.realfire.internal.fielddataanalysis.model;

/** Field data analysis kept for one object of a connection; callers name only the type. */
public class FdaContent {
}
