/*
 * Holds one reported event (a timestamp, a node-type byte, an event id and a list of ParamInfo
 * entries) and writes it to, or reads it from, a ByteBuffer through the Marshallable contract.
 * marshall, size and unmarshall must keep the same field order and byte counts.
 */
package sg.bigo.opensdk.libreport.proto

import java.nio.ByteBuffer

import sg.bigo.opensdk.proto.InvalidProtocolData
import sg.bigo.opensdk.proto.Marshallable
import sg.bigo.opensdk.proto.ProtoUtils

class LibOpenEvent : Marshallable {
    var timestamp: Int = 0
    var nodeType: Byte = 0
    var eventId: Short = 0
    var params: MutableList<ParamInfo> = mutableListOf()

    override fun marshall(out: ByteBuffer): ByteBuffer {
        out.putInt(timestamp)
        out.put(nodeType)
        out.putShort(eventId)
        ProtoUtils.marshall(out, params, ParamInfo::class.java)
        return out
    }

    /**
     * If a fixed field is added or resized, the 7 here must change with it. Otherwise a buffer
     * sized from this value is too small, and the puts in marshall overflow it.
     */
    override fun size(): Int {
        // timestamp (4) + nodeType (1) + eventId (2)
        return 7 + ProtoUtils.calcMarshallSize(params)
    }

    @Throws(InvalidProtocolData::class)
    override fun unmarshall(bb: ByteBuffer?) {
        bb ?: return
        timestamp = bb.int
        nodeType = bb.get()
        eventId = bb.short
        ProtoUtils.unMarshall(bb, params, ParamInfo::class.java)
    }

    override fun toString(): String {
        return "ClientEvent(" +
                "timestamp=$timestamp, " +
                "nodeType=$nodeType, " +
                "eventId=$eventId, " +
                "params=$params" +
                ")"
    }

    constructor() {

    }

    constructor(nodeType: Byte, eventId: Short, timestamp: Int) {
        this.nodeType = nodeType;
        this.eventId = eventId;
        this.timestamp = timestamp;
    }
}
