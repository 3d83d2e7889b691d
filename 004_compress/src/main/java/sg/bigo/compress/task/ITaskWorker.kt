/*
 * Handles one task of type T and reports its timing and outcome.
 */
package sg.bigo.compress.task

import sg.bigo.compress.Profiler

interface ITaskWorker<T : BaseTask> {
    fun handleTask(task: T) : Profiler.CompressInfo
}
