/*
 * Holds fixed Boolean switches: two are FALSE, and two take their values from TrueFlags.
 */
package sg.bigo.opensdk;

public final class BuildConfigFlags {
    public static final Boolean falseFlag = Boolean.FALSE;
    public static final Boolean preloadFlag = Boolean.FALSE;
    public static final Boolean SUPPORT_VIDEO = TrueFlags.PRIMARY_FLAG;
    public static final Boolean DEBUG_ENABLED = TrueFlags.SECONDARY_FLAG;
}
