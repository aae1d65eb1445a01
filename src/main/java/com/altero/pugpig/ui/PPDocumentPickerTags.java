/*
 * Fixed integer tags, named for two document picker label views.
 */
package com.altero.pugpig.ui;

public class PPDocumentPickerTags {
    public static final int EditionStatusLabel = 7;
    public static final int Description = 8;
}
