/*
 * Declares an empty public class with no fields or methods.
 */
package co.calvitro.ui;

public class ColorsList {

}
