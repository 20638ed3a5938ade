/*
 * An empty class with no fields or methods.
 */
package jp.gartador.bacchus.model;

public class PlaceholderData {
}
