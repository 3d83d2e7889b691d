/*
 * Holds the type names String and BGCallBack in a mutable static list.
 */
package sg.bigo.opensdk.doc;

import java.util.ArrayList;
import java.util.List;

public final class DocIgnoreList {
    public static List<String> names = new ArrayList<String>() {
        {
            add("String");
            add("BGCallBack");
        }
    };
}
