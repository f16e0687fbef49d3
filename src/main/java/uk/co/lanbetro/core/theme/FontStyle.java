/*
 * The three styles a font can take: regular, bold or italic.
 */
package uk.co.lanbetro.core.theme;

public enum FontStyle {
    REGULAR, BOLD, ITALIC
}
