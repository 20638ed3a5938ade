/*
 * Declares an empty model class with no fields or methods.
 */
package jp.gartador.bacchus.model;

public class DataHolder {
}
