/*
 * Holds one context-menu entry: its action id plus drawable and string resource ids.
 */
package com.raltarex.contextmenu;

public class MenuItemHolder {

// ************ Variables

    public int id;
    public int image;
    public int text;

// ************ Construct
    public MenuItemHolder(final int id, final int image, final int text) {
        this.id = id;
        this.image = image;
        this.text = text;
    }

}
