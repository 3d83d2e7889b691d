/*
 * Holds two public boxed Boolean constants, both set to true.
 */
package sg.bigo.opensdk;

final public class TrueFlags {
  public static final Boolean PRIMARY_FLAG = true;
  public static final Boolean SECONDARY_FLAG = true;
}
