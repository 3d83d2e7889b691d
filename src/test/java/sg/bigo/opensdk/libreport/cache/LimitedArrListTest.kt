/*
 * Five records are added one at a time to a LimitedArrList capped at 3, leaving only uids 3, 4 and
 * 5. notifyDataChanged is called with report true on every add, including the adds that evicted.
 */
package sg.bigo.opensdk.libreport.cache

import org.junit.Assert.assertEquals
import org.junit.Test
import sg.bigo.opensdk.libreport.proto.SDKReportInfo

class LimitedArrListTest {
    @Test
    fun singleAddsKeepTheBoundByDroppingTheOldest() {
        var sends = 0
        val list = object : LimitedArrList<SDKReportInfo>(3) {
            override fun notifyDataChanged(report: Boolean) {
                if (report) sends++
            }
        }
        (1L..5L).forEach { uid -> list.add(SDKReportInfo().apply { this.uid = uid }) }

        assertEquals(listOf(3L, 4L, 5L), list.map { it.uid })
        assertEquals(5, sends)
    }
}
