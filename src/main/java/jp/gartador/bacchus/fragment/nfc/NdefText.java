package jp.gartador.bacchus.fragment.nfc;

/**
 * Text element interface
 */
public interface NdefText {
    /**
     * Implementations return an empty string rather than null.
     */
    String getText();
}
