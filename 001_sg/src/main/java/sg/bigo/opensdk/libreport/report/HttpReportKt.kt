/*
 * Holds the report endpoints and the log tag shared by HttpReport.
 */
@file:JvmName("HttpReportKt")

package sg.bigo.opensdk.libreport.report

const val TEST_URL = "http://203.0.113.10:48161/statsapi/upreport"
const val PRODEUCT_URL = "https://stats.example/statsapi/upreport"
const val TAG = "HttpReport"
