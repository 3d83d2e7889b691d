/*
 * Collects per-channel statistics and sends the resulting report records one at a time from one
 * background handler thread. start() installs the live SDKReportInfo and saves it under CUR_CACHE.
 * Events are appended to that record, or held in a buffer while none is active. The byte-array
 * overload and stop() snapshot the record into reportData, whose change signal schedules
 * ReportTask. The task sends the head item and reposts itself every TASK_INTERVAL until the queue
 * is empty, and network failures are parked in the OLD_CACHE file.
 */
package sg.bigo.opensdk.libreport.statistic

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import sg.bigo.opensdk.libreport.cache.FileCache
import sg.bigo.opensdk.libreport.cache.ICache
import sg.bigo.opensdk.libreport.cache.LimitedArrList
import sg.bigo.opensdk.libreport.proto.LibOpenEvent
import sg.bigo.opensdk.libreport.proto.LibOpenEvents
import sg.bigo.opensdk.libreport.proto.SDKReportInfo
import sg.bigo.opensdk.libreport.report.HttpReport
import sg.bigo.opensdk.libreport.report.IReport
import sg.bigo.opensdk.utils.Log
import sg.bigo.opensdk.utils.NetworkUtils

class StatisticReporter(context: Context) {

    lateinit var handlerThread: HandlerThread
    lateinit var handler: Handler

    var createChannelTs: Long = 0
    var joinChannelSvcTs: Long = 0
    var joinChannelClientTs: Long = 0
    var reportInterval:Int = DEF_INTERVAL.toInt()

    /**
     * When the list signals a change with report=true, ReportTask is posted after TASK_INTERVAL;
     * each run first removes its own pending posts, so repeated signals do not stack runs.
     */
    var reportData: LimitedArrList<SDKReportInfo> = object : LimitedArrList<SDKReportInfo>(MAX_COUNT) {
        override fun notifyDataChanged(report: Boolean) {
            if (report) {
                handler.postDelayed(reportTask, TASK_INTERVAL)
            }

        }

    }

    var curReportInfo: SDKReportInfo? = null

    var cacheMange: ICache<SDKReportInfo>

    var reportTask: ReportTask = ReportTask(HttpReport().apply { curUrl = reportServerUrl })

    /**
     * Holds events that arrive while curReportInfo is null; they are moved into the live record
     * along with the next event that finds one.
     */
    var cacaheEventList: MutableList<LibOpenEvent> = ArrayList()

    init {
        cacheMange = FileCache(context.cacheDir.absolutePath + "/$CacheName", MAX_SIZE, MAX_COUNT)

        handlerThread = HandlerThread("Statistic-report")
        handlerThread.start()
        handler = Handler(handlerThread.looper)
        // Restoration is queued on the handler before any later posts, so recovered records enter
        // reportData ahead of new ones.
        handler.post(Runnable {
            // read cache func
            (cacheMange.loadArr(OLD_CACHE) as Array<SDKReportInfo>?)?.let {
                Log.d(TAG, "StatisticRepoerter() called $it")
                reportData.addAll(it.toMutableList(), false)
            }

            cacheMange.load(TEST_CACHE_LAST)

            (cacheMange.load(CUR_CACHE) as SDKReportInfo?)?.let {
                // A CUR_CACHE entry is a record saved by start() and never cleared by stop(); it
                // is queued with state 2 and the slot is emptied so it is not restored twice.
                it.curState = 2
                reportData.add(it)
                cacheMange.save(CUR_CACHE, null)
            }
        })
    }

    fun addStaticticEvent(event: LibOpenEvent) {
        handler.post(Runnable {
            Log.d(TAG, "addStaticticEvent:${LibOpenEvents.EVENT_ID.getName(event.eventId)} $event")
            curReportInfo?.run {
                // The new event is added before the buffered ones, so earlier buffered events end
                // up after it in the list.
                cEvents.eventList.add(event)
                cEvents.eventList.addAll(cacaheEventList)
                cacaheEventList.clear()

                if (event.eventId == LibOpenEvents.EVENT_ID.leaveChannel) {
                    curState = 2
                }
            } ?: let {
                cacaheEventList.add(event)
            }
        })
    }

    fun addStaticticEvent(audioData: ByteArray?, videoData: ByteArray?, seq: UInt) {
        handler.post(Runnable {
            genReportInfo(seq)?.let {
                it.audioData = audioData
                it.videoData = videoData
                reportData.add(it)
            }
        })
    }

    /**
     * Copies the live record into a fresh SDKReportInfo via merge, then resets the live one so the
     * next snapshot carries only later data; returns null with no active channel. A record still
     * in state 0 with no joinChannelComplete event is marked 1 before the copy.
     */
    private fun genReportInfo(index: UInt): SDKReportInfo? {
        curReportInfo?.let {
            val ret = SDKReportInfo()
            // still in the initial state and no join-complete event recorded
            if (it.curState == 0.toByte() && !hasjoinChannelEvent(it.cEvents.eventList)) {
                it.curState = 1
            }
            // Set on the live record before merge so the snapshot carries this index.
            it.traceId = genTraceId(index)
            ret.merge(it)
            it.reset()

            return ret
        }
        return null
    }

    private fun hasjoinChannelEvent(cEvents: List<LibOpenEvent>?): Boolean {
        cEvents?.let {
            for (event in it) {
                if (event.eventId == LibOpenEvents.EVENT_ID.joinChannelComplete) {
                    return true
                }
            }
        }
        return false
    }

    fun start(reportInfo: SDKReportInfo,
              roomCreateTs: Long,
              joinTs: Long,
              interval: Int,
              createChannelTs: Long) {
        joinChannelClientTs = joinTs
        joinChannelSvcTs = roomCreateTs
        reportInterval = interval
        this.createChannelTs = createChannelTs
        // Computed on the caller's thread, after createChannelTs and the join fields above have
        // been set, so the id uses the new channel's values.
        reportInfo.traceId = genTraceId(genIndex())

        handler.post(Runnable {
            Log.d(TAG, "start() called with: reportInfo = $reportInfo, roomCreateTs = $roomCreateTs, joinTs = $joinTs, interval = $interval")
            // 新的channel id 开始
            curReportInfo?.run {
                // The previous record is queued as is, without genReportInfo's state check or
                // reset.
                reportData.add(this)
            }
            curReportInfo = reportInfo

            cacheMange.save(CUR_CACHE, curReportInfo)

        })
    }

    fun stop(audioData: ByteArray?, videoData: ByteArray?) {
        handler.post(Runnable {
            Log.d(TAG, "stop() called with: audioData = $audioData, videoData = $videoData")

            genReportInfo(genIndex())?.let {
                it.audioData = audioData
                it.videoData = videoData
                reportData.add(it)
            }

            // Saving null right after clearing empties the CUR_CACHE slot, so init will not
            // restore this record.
            curReportInfo = null

            cacheMange.save(CUR_CACHE, curReportInfo)
        })
    }

    /**
     * traceId: channel creation timestamp in the upper 32 bits, report index in the lower 32 bits
     */
    fun genTraceId(index: UInt): ULong {
        val i = createChannelTs
        return i.toULong() shl 32 or (0x00000000ffffffffUL and index.toULong())
    }

    /**
     * Estimates server time as joinChannelSvcTs plus client time elapsed since join, divided by
     * reportInterval; e.g. 9000 + 3000 elapsed with interval 3000 gives 4. Returns 0 until a
     * start() sets a nonzero server timestamp.
     */
    fun genIndex(): UInt {
        return if (joinChannelSvcTs == 0L) {
            0u
        } else {
            val ct = NetworkUtils.currentTimeMillis() - joinChannelClientTs
            ((joinChannelSvcTs + ct) / reportInterval).toInt().toUInt()
        }
    }

    fun stopReport() {
        // Clears every pending post, including ReportTask and queued event or start/stop runnables
        // that have not run yet.
        handler.removeCallbacksAndMessages(null)
    }

    inner class ReportTask(var report: IReport) : Runnable {

        override fun run() {
            handler.removeCallbacks(this)

            // An empty queue pulls back records parked in OLD_CACHE after network failures.
            if (reportData.size == 0) {
                (cacheMange.loadArr(OLD_CACHE) as Array<SDKReportInfo>?)?.let { it ->
                    reportData.addAll(it)
                }
            }

            // Returning without reposting ends the loop until a change signal schedules the task
            // again.
            if (reportData.size == 0) {
                // stop task
                return
            }


            val reportInfo: SDKReportInfo = reportData[0]

            if (!reportInfo.isValid()) {
                reportData.remove(reportInfo)
            } else {
                val result = report.report(reportInfo)
                // Success and data errors drop the head; network errors move it to OLD_CACHE; any
                // other result keeps it for a retry on the next run.
                if (result == IReport.ReportResult.CODE_NOERR) {
                    Log.d(TAG, "report CODE_NOERR called $ size: ${reportData.size} ,send data size ${reportInfo.size()}")
                    reportData.remove(reportInfo)
                } else if (result == IReport.ReportResult.CODE_NETWORK) {
                    // network err cache
                    Log.d(TAG, "report CODE_NETWORK called $ size: ${reportData.size} ,send data size ${reportInfo.size()}")
                    cacheMange.instert(
                            OLD_CACHE,
                            reportInfo
                    )
                    reportData.remove(reportInfo)
                } else if (result == IReport.ReportResult.CODE_DATAERR) {
                    // data err, drop
                    Log.d(TAG, "report CODE_DATAERR called $ size: ${reportData.size} ,send data size ${reportInfo.size()}")
                    reportData.remove(reportInfo)
                } else {
                    Log.d(TAG, "report else called $ size: ${reportData.size} ,send data size ${reportInfo.size()}")
                }
            }

            handler.postDelayed(this, TASK_INTERVAL)
        }

    }
}
