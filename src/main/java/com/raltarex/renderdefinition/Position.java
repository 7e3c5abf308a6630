/*
 * Mutable holder for a flat list position and group and child indices.
 */
package com.raltarex.renderdefinition;

public class Position {
    public int position;
    public int groupPosition;
    public int childPosition;
}
