/*
 * Callback contract for registering a listener for one SendResultFragment dialog type.
 */
package jp.gartador.bacchus.fragment.sanaioil;

public interface ListenerRegistry {
    public void addListener(SendResultFragment.DialogType type);
}
