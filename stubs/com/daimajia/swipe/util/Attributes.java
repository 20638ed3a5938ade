// Stand-in for AndroidSwipeLayout's com.daimajia.swipe.util.Attributes (daimajia, served by no
// registry): the item manager's modes, one open row at a time or several.
package com.daimajia.swipe.util;

public class Attributes {
    public enum Mode {
        Single, Multiple
    }
}
