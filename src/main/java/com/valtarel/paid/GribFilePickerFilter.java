package com.valtarel.paid;

/**
 * The GRIB files the picker lists: the same files as the GRIB file list.
 */
public class GribFilePickerFilter extends GribFileListFilter {
}
