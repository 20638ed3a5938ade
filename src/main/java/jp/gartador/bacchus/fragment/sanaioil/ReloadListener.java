/*
 * Single-method callback whose onAction takes no arguments and returns nothing.
 */
package jp.gartador.bacchus.fragment.sanaioil;

public interface ReloadListener {
    void onAction();
}
