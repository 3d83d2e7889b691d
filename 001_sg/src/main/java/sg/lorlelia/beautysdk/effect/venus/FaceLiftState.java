/*
 * Holds per-type face-lift values that several threads share, with every read-modify method
 * synchronizing on the public lock object. The three arrays are indexed alike. reset clears them
 * along with both dirty flags and sets the class-wide resetDone marker. snapshot consumes the
 * pending flag and hands back targets with flags. needsUpdate recomputes changed from levels and
 * pending and also requires enabled. applyStrength is a stateless scale applied to one strength
 * value.
 */
package sg.lorlelia.beautysdk.effect.venus;

import android.util.Pair;

import java.util.Arrays;

import sg.lorlelia.beautysdk.ARControllerConstant;

public class FaceLiftState {

    public final Object lock = new Object();

    public boolean changed   = false;
    public boolean pending   = false;
    public boolean enabled   = false;

    public int[]     levels;
    public int[]     targets;
    public boolean[] flags;

    /**
     * This flag is static, so it is shared by every instance; reset sets it, and nothing in this
     * class sets it back to false.
     */
    public static boolean resetDone = false;

    public FaceLiftState() {
        // One slot fewer than FL_MAX_TYPE's value, so a max value of N gives arrays of N-1
        // entries.
        int len = ARControllerConstant.FaceLiftType.FL_MAX_TYPE.intValue() - 1;
        levels  = new int[len];
        targets = new int[len];
        flags   = new boolean[len];
    }

    public final void reset() {
        synchronized (lock) {
            changed = false;
            pending = false;
            Arrays.fill(flags, false);
            Arrays.fill(levels, 0);
            Arrays.fill(targets, 0);
            resetDone = true;
        }
    }

    public final Pair<int[], boolean[]> snapshot() {
        synchronized (lock) {
            pending = false;
            // The Pair holds the same arrays this object keeps, not copies, so later writes to
            // targets or flags show through to the caller.
            return new Pair<>(targets, flags);
        }
    }

    public final boolean needsUpdate() {
        synchronized (lock) {
            changed = false;
            for (int i = 0; i < levels.length; i++) {
                // A pending request marks the state changed only while levels has at least one
                // entry, because an empty array skips the loop.
                if (levels[i] != 0 || pending) {
                    changed = true;
                    break;
                }
            }
            return changed && enabled;
        }
    }

    /**
     * Scales by a per-type factor and truncates toward zero: type 15 with strength 10 gives 15,
     * and with strength 3 gives (int)4.5 = 4; unlisted types return strength unchanged.
     */
    public static int applyStrength(int typeVal, int strength) {
        switch (typeVal) {
            case 2:
                return (int)(strength * 1.4f);
            case 15:
                return (int)(strength * 1.5f);
            case 1:
                return (int)(strength * 2.2f);
            default:
                return strength;
        }
    }
}
