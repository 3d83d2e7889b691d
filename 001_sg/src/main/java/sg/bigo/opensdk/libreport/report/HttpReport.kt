/*
 * Serializes an SDKReportInfo into little-endian bytes, wraps them as a JSON number array and
 * POSTs that JSON to the report endpoint. report(SDKReportInfo) builds the payload and hands it to
 * report(ByteArray), which opens a connection when none is held, writes, and maps the reply to an
 * IReport.ReportResult code. The connection lives in a shared field that is cleared when every
 * call ends.
 */
package sg.bigo.opensdk.libreport.report

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONArray
import org.json.JSONObject
import sg.bigo.opensdk.libreport.proto.SDKReportInfo
import sg.bigo.opensdk.utils.Log

class HttpReport : IReport {
    var httpConnect: HttpURLConnection? = null
    /**
     * Falls back to PRODEUCT_URL while curUrl is null, so setting curUrl redirects reports.
     */
    val reportUrl: String get() = curUrl ?: PRODEUCT_URL

    var curUrl: String? = null

    /**
     * Returns CODE_NOERR only for HTTP 200 with a JSON body whose code is 0; another code gives
     * CODE_DATAERR, and any other status or exception gives CODE_NETWORK.
     */
    fun report(data: ByteArray): Int {
        try {
            if (httpConnect == null) {
                val url = URL(this.reportUrl)
                httpConnect = (url.openConnection() as HttpURLConnection).apply {
                    connectTimeout = 10000
                    readTimeout = 10000
                    doOutput = true
                    doInput = true
                    useCaches = false
                    instanceFollowRedirects = false
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json;charset=utf-8")
                    // Content-Length is taken from data.size because exactly these bytes are
                    // written below.
                    setRequestProperty("Content-Length", data.size.toString())

                    connect() //此处会建立socket连接，有异常请检查网络权限。
                }
            }
            if (httpConnect == null) {
                closeConnection()
                return IReport.ReportResult.CODE_NETWORK
            }

            httpConnect!!.outputStream.write(data)


            val result = when (httpConnect!!.responseCode) {
                HttpURLConnection.HTTP_OK -> {
                    //read the result data
                    val reader = BufferedReader(
                        InputStreamReader(
                            httpConnect!!.inputStream, "UTF-8"
                        )
                    )
                    // Lines are joined without separators; a body lacking an integer code throws
                    // and ends as CODE_NETWORK.
                    var line = reader.readLine()
                    val result = StringBuffer()
                    while (line != null) {
                        result.append(line)
                        line = reader.readLine()
                    }
                    val jobj = JSONObject(result.toString())
                    val code = jobj.getInt("code")
                    Log.e(TAG, "result:${result.toString()}")
                    if (code == 0) {
                        IReport.ReportResult.CODE_NOERR
                    } else {
                        IReport.ReportResult.CODE_DATAERR
                    }
                }

                else -> {
                    IReport.ReportResult.CODE_NETWORK
                }
            }
            httpConnect?.disconnect()
            httpConnect = null
            return result
        } catch (e: Exception) {
            Log.e(TAG, "report() called with: reportInfo = $data ${e.message}")
        } finally {
            closeConnection()
        }
        return IReport.ReportResult.CODE_NETWORK
    }

    /**
     * Logs instead of rethrowing IOException and always clears the field, so the next report opens
     * a new connection.
     */
    private fun closeConnection() {
        try {
            httpConnect?.disconnect()
        } catch (e: IOException) {
            Log.d(TAG, "关闭HTTP连接!", e)
        }
        httpConnect = null
    }

    override fun report(reportInfo: SDKReportInfo): Int {
        try {
            // If marshall writes past size(), the overflow is caught below and gives CODE_DATAERR.
            val buffer = ByteBuffer.allocate(reportInfo.size()).apply {
                order(ByteOrder.LITTLE_ENDIAN)
            }
            reportInfo.marshall(buffer)
            // rewind sets position to zero so remaining() spans the whole buffer.
            buffer.rewind()
            val data: ByteArray = ByteArray(buffer.remaining())
            buffer.get(data)

            val json = JSONObject()
            // Each byte becomes a signed JSON number, e.g. 0xFF is sent as -1.
            val jsonArray = JSONArray(data.toList())
            json.putOpt("data", jsonArray)
            json.put("showbody", 0)
            Log.e(TAG, "send info ！-> $reportInfo")
            val jDada = json.toString()
            // toByteArray encodes as UTF-8, matching the declared charset.
            return this.report(jDada.toByteArray())
        } catch (e: Exception) {
            Log.e(TAG, "report: ", e)
            return IReport.ReportResult.CODE_DATAERR
        }
    }
}
