/*
 * Holds one integer device code, readable through getCode and 0 by default.
 */
package jp.gartador.bacchus.model;

/**
 * 端末情報
 */
public class DeviceInfo {

    /**
     * 端末コード
     */
    private int code;

    public int getCode() {
        return code;
    }
}
