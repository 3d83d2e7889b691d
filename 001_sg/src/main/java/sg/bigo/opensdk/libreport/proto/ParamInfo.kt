/*
 * Encodes one named, typed parameter as a name, a one-byte type tag, and a value whose width
 * depends on the tag. marshall, size and unmarshall all switch on paramType with the same cases,
 * so a new type must be added to all three, and to toString, together.
 */
package sg.bigo.opensdk.libreport.proto

import java.nio.ByteBuffer

import sg.bigo.opensdk.proto.Marshallable
import sg.bigo.opensdk.proto.ProtoUtils

class ParamInfo : Marshallable {
    var paramName: String? = ""
    var paramType: Byte = 0
    var u8Val: Byte = 0
    var u16Val: Short = 0
    var u32Val: Int = 0
    var u64Val: Long = 0
    var strVal: String? = ""
    var arrVal: MutableList<Byte> = mutableListOf()

    // paramType selects the value field: 0 u8, 1 u16, 2 u32, 3 u64, 4 string, 5 byte array
    override fun marshall(out: ByteBuffer): ByteBuffer {
        // Tags outside 0–5 write nothing after the tag byte, which matches the 0 that size()
        // returns for them.
        ProtoUtils.marshall(out, paramName)
        out.put(paramType)
        when (paramType) {
            0.toByte() -> out.put(u8Val)
            1.toByte() -> out.putShort(u16Val)
            2.toByte() -> out.putInt(u32Val)
            3.toByte() -> out.putLong(u64Val)
            4.toByte() -> ProtoUtils.marshall(out, strVal)
            5.toByte() -> ProtoUtils.marshall(out, arrVal.toByteArray())
        }
        return out
    }

    override fun size(): Int {
        val i = ProtoUtils.calcMarshallSize(paramName) + 1
        // Example: a tag-3 parameter counts the name's marshalled size, plus 1 for the tag, plus 8
        // for the Long.
        val i2 = when (paramType) {
            0.toByte() -> 1
            1.toByte() -> 2
            2.toByte() -> 4
            3.toByte() -> 8
            4.toByte() -> ProtoUtils.calcMarshallSize(strVal)
            5.toByte() -> ProtoUtils.calcMarshallSize(arrVal.toByteArray())
            else -> 0
        }
        return i + i2
    }

    override fun unmarshall(bb: ByteBuffer?) {
        // A null buffer leaves the object unchanged. For a tag that is read, only the matching
        // value field is set, and the others keep their earlier contents.
        bb ?: return
        paramName = ProtoUtils.unMarshallString(bb)
        paramType = bb.get()
        when (paramType) {
            0.toByte() -> u8Val = bb.get()
            1.toByte() -> u16Val = bb.short
            2.toByte() -> u32Val = bb.int
            3.toByte() -> u64Val = bb.long
            4.toByte() -> strVal = ProtoUtils.unMarshallString(bb)
            5.toByte() -> arrVal = ProtoUtils.unMarshallByteArray(bb).toMutableList()
        }
    }

    override fun toString(): String {
        return "ParamInfo(paramName='$paramName', paramType=$paramType," +
                when (paramType) {
                    0.toByte() -> "u8Val=$u8Val"
                    1.toByte() -> "u16Val=$u16Val"
                    2.toByte() -> "u32Val=$u32Val"
                    3.toByte() -> "u64Val=$u64Val"
                    4.toByte() -> "strVal='$strVal'"
                    5.toByte() -> "arrVal=$arrVal"
                    else -> Unit
                }
    }

    constructor() {

    }

    /**
     * The overload is picked by the argument's static type: ParamInfo("x", 5) takes the Int
     * constructor and tag 2, so a tag-0 value needs 5.toByte(). No constructor sets tag 5; arrVal
     * and paramType must be assigned directly.
     */
    constructor(name: String, value: Byte) {
        paramName = name
        paramType = 0.toByte()
        u8Val = value
    }

    constructor(name: String, value: Short) {
        paramName = name
        paramType = 1.toByte()
        u16Val = value
    }

    constructor(name: String, value: Int) {
        paramName = name
        paramType = 2.toByte()
        u32Val = value
    }

    constructor(name: String, value: Long) {
        paramName = name
        paramType = 3.toByte()
        u64Val = value
    }

    constructor(name: String, value: String) {
        paramName = name
        paramType = 4.toByte()
        strVal = value
    }
}
