package com.brideto.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.app.JobIntentService
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.brideto.app.core.CONTRACT
import com.brideto.app.core.database.VionDatabase
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * Runs the app the way the phone does it, for the start and the tests: grants storage, puts media files on
 * the emulated external storage, opens the launcher and does the host's part (running the enqueued scan job,
 * letting the main looper's time pass, starting the activities the app asks for).
 */
object AppRun {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun grantStorage() = shadowOf(app).grantPermissions(
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    /** The emulated external storage volume: the one that holds the app's external files folder. */
    val storage: File get() = File(app.getExternalFilesDirs(null)[0].path.substringBefore("Android/"))

    /** Copies the files of [from] into a folder of the same name on the external storage. */
    fun putMedia(from: File): File {
        val dir = File(storage, from.name).apply { mkdirs() }
        from.listFiles()?.filter { it.isFile }?.forEach { it.copyTo(File(dir, it.name), true) }
        return dir
    }

    /** Makes media files of the given names (any bytes: the scanner goes by the name). */
    fun makeMedia(folder: String, vararg names: String): File {
        val dir = File(storage, folder).apply { mkdirs() }
        names.forEach { File(dir, it).writeBytes(ByteArray(1024 * (it.length + 1))) }
        return dir
    }

    fun idle(ms: Long = 0) {
        if (ms > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        else shadowOf(Looper.getMainLooper()).idle()
    }

    /** Idles the main looper until [done] holds, while background threads work. */
    fun waitFor(timeoutMs: Long = 20000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    fun broadcasts(action: String) = shadowOf(app).broadcastIntents.count { it.action == action }

    /** The host's part of a JobIntentService: runs each pending MyRefreshService job's work. */
    fun runScanJob(data: Intent = Intent()) {
        val scheduler = app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        val jobs = scheduler.allPendingJobs.filter { it.id == 3451 }
        check(jobs.isNotEmpty()) { "no scan job enqueued" }
        jobs.forEach { scheduler.cancel(it.id) }
        val before = broadcasts(CONTRACT.ACTION_LIBRARY_SCAN_COMPLETED)
        val service = Robolectric.buildService(MyRefreshService::class.java).create().get()
        MyRefreshService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java).apply {
            isAccessible = true
        }.invoke(service, data)
        waitFor { broadcasts(CONTRACT.ACTION_LIBRARY_SCAN_COMPLETED) > before }
    }

    /** Starts the activity that [from] asked for, as the system would. */
    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        check(intent?.component?.className == type.name) { "started ${intent?.component}" }
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /**
     * Drops what an earlier test's app left in statics, which outlive Robolectric's fresh application: the Room
     * singleton, and JobIntentService's enqueuer bound to the old JobScheduler.
     */
    fun fresh() {
        VionDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        (JobIntentService::class.java.getDeclaredField("sClassWorkEnqueuer").apply { isAccessible = true }
            .get(null) as MutableMap<*, *>).clear()
    }

    /** From the launcher to the home screen: splash, its scan and its one-second hand-off. */
    fun launch(): Activity {
        fresh()
        grantStorage()
        val splash = Robolectric.buildActivity(SplashAcitivity::class.java).setup().get()
        runScanJob()
        idle(1000)
        val intent = shadowOf(splash).nextStartedActivity ?: error("splash opened nothing")
        val home = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent)
            .setup().get()
        settle()
        return home
    }

    /** Runs [block] off the main thread, as Room wants, and returns its result. */
    fun <T> io(block: () -> T): T = java.util.concurrent.Executors.newSingleThreadExecutor().submit(block).get()

    /** Lets database work on other threads finish and the main looper catch up. */
    fun settle(ms: Long = 300) {
        repeat(5) { idle(); Thread.sleep(ms / 5) }
        idle()
    }

    /** The texts of each row a RecyclerView shows. */
    fun rows(list: RecyclerView): List<List<String>> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { texts(list.getChildAt(it)) }
    }

    fun texts(view: View): List<String> = when (view) {
        is TextView -> if (view.isShown && view.text.isNotEmpty()) listOf(view.text.toString()) else emptyList()
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun savePng(activity: Activity, file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
