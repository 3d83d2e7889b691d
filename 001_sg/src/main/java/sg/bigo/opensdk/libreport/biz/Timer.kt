/*
 * Calls timerRunner.onTick every interval milliseconds on the handler's thread; start, startDelay
 * and stop are themselves posted, so they run in the handler's queue order.
 */
package sg.bigo.opensdk.libreport.biz

import android.os.Handler

class Timer(val interval: Long, val timerRunner: ITimerRunner?, val handler: Handler){

    private lateinit var ticker: Runnable

    init {
        ticker = object : Runnable{
            override fun run() {
                timerRunner?.onTick()
                // Rescheduling happens even when timerRunner is null.
                handler.postDelayed(this, interval)
            }
        }
    }


    fun start(){
        // start ticks at once; startDelay waits one interval before the first tick.
        handler.post {
            handler.post(ticker)
        }
    }

    fun startDelay(){
        handler.post {
            handler.postDelayed(ticker, interval)
        }
    }

    fun stop(){
        handler.post {
            handler.removeCallbacks(ticker)
        }
    }
}
