/*
 * Holds one mutable static integer, named for a paged-control border.
 */
package com.altero.pugpig.ui;

public class PPPagedDocControlBorders {
    public static int PagedDocControlBorder = 101;
}
