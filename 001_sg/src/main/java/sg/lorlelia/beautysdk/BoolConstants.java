/*
 * Holds two true constants, one boxed Boolean and one primitive boolean.
 */
package sg.lorlelia.beautysdk;

public final class BoolConstants {
    public static final Boolean TRUE_VALUE = Boolean.TRUE;
    public static final boolean ENABLED = true;
}
