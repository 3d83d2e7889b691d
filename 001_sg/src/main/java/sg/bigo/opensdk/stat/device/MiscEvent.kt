/*
 * An IEvent whose source code the caller chooses, with no fields of its own.
 */
package sg.bigo.opensdk.stat.device

class MiscEvent(
        source : Int
) : IEvent(source) {

    companion object MiscEventFactory
}
