/*
 * Builds debug strings from status codes, id arrays and sets by plain concatenation, with null
 * inputs giving empty parts.
 */
package sg.bigo.opensdk.utils;

import java.util.Iterator;
import java.util.Set;

import sg.bigo.common.annotation.Keep;
import sg.bigo.common.annotation.Nullable;

@Keep
public class PrintUtils {
    /**
     * Produces, for example, status 0 param 5 param2 6 followed by a newline.
     */
    public  static String toString(int status,long param1, long param2) {
        String s = new String();
        return new String("status " + status + " param " + param1 + " param2 " + param2 + "\n");
    }

    
    public static final String toString(int status, @Nullable long[] uids) {
        return "status " + status + " " + toString(uids) + "\n";
    }

    
    public static final <T> String toString(int status, @Nullable T[] uids) {
        return "status " + status + " " + toString(uids) + "\n";
    }

    
    /**
     * Each element is preceded by a comma, so {1,2} gives ,1,2; null elements print as null and a
     * null array gives an empty string.
     */
    public static final <T> String toString(@Nullable T[] t) {
        if (t == null) {
            return "";
        }
        
        String str = "";
        for (T i : t) {
            str = str + "," + i;
        }
        return str;
    }

    
    public static final String toString(@Nullable long[] uids) {
        if (uids == null) {
            return "";
        }
        
        String str = "";
        for (long i : uids) {
            str = str + "," + i;
        }
        return str;
    }

    /**
     * Each element's toString is followed by one space, so {a} gives a plus a trailing space; a
     * null set yields an empty string.
     */
    public static final <T> String toString(Set<T> t) {
        String str = "";
        if (t != null) {
            Iterator<T> iterator = t.iterator();
            while (iterator.hasNext()) {
                T i = (T) iterator.next();
                str += i.toString() + " ";
            }
        }
        return str;
    }
}
