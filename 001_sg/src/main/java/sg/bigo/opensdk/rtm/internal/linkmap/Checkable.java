/*
 * Contract for objects that report two booleans: whether they are done and whether they are ready.
 */
package sg.bigo.opensdk.rtm.internal.linkmap;

public interface Checkable {

    boolean isDone();


    boolean isReady();

}
