// Stand-in for androidx.work (not served by the registries here): the workers, requests and the
// WorkManager calls that the app makes. Work really runs, off the main thread, on a small pool of
// daemon threads: one-time work at once (a retry is run again after 30 s), periodic work every
// interval, first after one interval. enqueue hands back the first run's Result, and uniqueWork
// lists the periodic schedules, so a caller can see what was scheduled.
package androidx.work

import android.content.Context
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking

class WorkerParameters(val id: UUID = UUID.randomUUID())

abstract class ListenableWorker(val applicationContext: Context, val workerParams: WorkerParameters) {
    sealed class Result {
        object Success : Result()
        object Retry : Result()

        companion object {
            @JvmStatic fun success(): Result = Success
            @JvmStatic fun retry(): Result = Retry
        }
    }

    internal abstract fun runWork(): Result
}

abstract class Worker(context: Context, params: WorkerParameters) : ListenableWorker(context, params) {
    abstract fun doWork(): Result
    override fun runWork(): Result = doWork()
}

abstract class CoroutineWorker(context: Context, params: WorkerParameters) : ListenableWorker(context, params) {
    abstract suspend fun doWork(): Result
    override fun runWork(): Result = runBlocking { doWork() }
}

open class WorkRequest(val workerClass: Class<out ListenableWorker>)

class OneTimeWorkRequest(workerClass: Class<out ListenableWorker>) : WorkRequest(workerClass) {
    class Builder(private val workerClass: Class<out ListenableWorker>) {
        fun build() = OneTimeWorkRequest(workerClass)
    }
}

class PeriodicWorkRequest(workerClass: Class<out ListenableWorker>, val intervalMillis: Long) : WorkRequest(workerClass) {
    class Builder(private val workerClass: Class<out ListenableWorker>, private val interval: Long, private val unit: TimeUnit) {
        fun build() = PeriodicWorkRequest(workerClass, unit.toMillis(interval))
    }
}

enum class ExistingPeriodicWorkPolicy { KEEP }

class WorkManager private constructor(private val context: Context) {
    private val executor = Executors.newScheduledThreadPool(2) { r -> Thread(r, "WorkManager").apply { isDaemon = true } }
    val uniqueWork: MutableMap<String, PeriodicWorkRequest> = ConcurrentHashMap()

    fun enqueue(request: WorkRequest): Future<ListenableWorker.Result> = executor.submit(Callable { run(request) })

    fun enqueueUniquePeriodicWork(name: String, policy: ExistingPeriodicWorkPolicy, request: PeriodicWorkRequest) {
        if (policy == ExistingPeriodicWorkPolicy.KEEP && uniqueWork.putIfAbsent(name, request) != null) return
        executor.scheduleAtFixedRate({ run(request) }, request.intervalMillis, request.intervalMillis, TimeUnit.MILLISECONDS)
    }

    private fun run(request: WorkRequest): ListenableWorker.Result {
        val worker = request.workerClass.getConstructor(Context::class.java, WorkerParameters::class.java)
            .newInstance(context, WorkerParameters())
        val result = worker.runWork()
        if (result == ListenableWorker.Result.retry() && request !is PeriodicWorkRequest) {
            executor.schedule(Callable { run(request) }, 30, TimeUnit.SECONDS)
        }
        return result
    }

    companion object {
        private var instance: WorkManager? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): WorkManager {
            val app = context.applicationContext
            instance?.let { if (it.context === app) return it else it.executor.shutdownNow() }
            return WorkManager(app).also { instance = it }
        }
    }
}
