/*
 * Scans the device's apps into the gear shelf: every launchable app (an activity for MAIN/LAUNCHER)
 * becomes a Gear.Item with its package as id, its label and version name, and its last use and use
 * count from UsageStatsManager's events of the last 30 days (0 when the app may not read them),
 * handed to Gear.applyScan. MainActivity scans when it starts and again, before a turn, once the
 * last scan is a day old.
 */
package net.valremex.andee.device

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import net.valremex.andee.config.Gear
import net.valremex.andee.config.Notebook

object GearScan {
    private const val DAY_MS = 86_400_000L

    /** Scans now; one scan at a time. */
    @Synchronized
    fun scan(ctx: Context): Gear.ScanDiff {
        val pm = ctx.packageManager
        val now = System.currentTimeMillis()
        val last = HashMap<String, Long>()
        val uses = HashMap<String, Int>()
        // Without the usage access the user grants, the events come back empty.
        val events = ctx.getSystemService(UsageStatsManager::class.java)?.queryEvents(now - 30 * DAY_MS, now)
        val e = UsageEvents.Event()
        while (events?.getNextEvent(e) == true) if (e.eventType == UsageEvents.Event.ACTIVITY_RESUMED) {
            last[e.packageName] = maxOf(last[e.packageName] ?: 0L, e.timeStamp)
            uses[e.packageName] = (uses[e.packageName] ?: 0) + 1
        }
        val apps = pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
            .map { it.activityInfo.packageName }.distinct().map { id ->
                val p = pm.getPackageInfo(id, 0)
                Gear.Item(id, p.applicationInfo?.loadLabel(pm)?.toString() ?: id, p.versionName.orEmpty(),
                    last[id] ?: 0L, uses[id] ?: 0)
            }
        return Notebook.gear(ctx).applyScan(apps)
    }

    /** Scans again when the last scan is a day old. */
    @Synchronized
    fun scanIfDayOld(ctx: Context) {
        if (System.currentTimeMillis() - Notebook.gear(ctx).scannedAt() >= DAY_MS) scan(ctx)
    }
}
