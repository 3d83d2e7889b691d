@file:JvmName("StatisticReporterKt")

package sg.bigo.opensdk.libreport.statistic

const val TAG = "StatisticReporter"

const val CacheName = "lorlelia_cache"

const val OLD_CACHE = "lorlelia_cache_old"

const val TEST_CACHE_LAST = "lorlelia_cache_test"

const val CUR_CACHE = "lorlelia_cache_cur"

const val MAX_SIZE = (100 * 1000).toLong()

const val MAX_COUNT = 500

/**
 * Delay between ReportTask runs; each run sends at most one report.
 */
const val TASK_INTERVAL = 500L

// 默认间隔3s
const val DEF_INTERVAL = 3000L

/**
 * Where new reporters post; null keeps HttpReport's own address.
 */
var reportServerUrl: String? = null
