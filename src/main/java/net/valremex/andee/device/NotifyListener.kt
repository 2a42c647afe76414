/*
 * The device's notification listener (declared in the manifest). Each notification another app
 * posts, while the notifications setting is not "off", becomes the JSON Source.fromNotification
 * reads (pkg, app label, title, text, when, and chat = group/private when the notification says
 * which) and goes to [NotifyListener.posted], which the app sets.
 */
package net.valremex.andee.device

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import net.valremex.andee.config.VoiceConfig
import org.json.JSONObject

class NotifyListener : NotificationListenerService() {
    override fun onNotificationPosted(sbn: StatusBarNotification) {
        if (sbn.packageName == packageName || VoiceConfig.notifications(this) == "off") return
        val x = sbn.notification.extras
        val n = JSONObject().put("pkg", sbn.packageName)
            .put("app", runCatching { packageManager.getApplicationLabel(packageManager.getApplicationInfo(sbn.packageName, 0)) }
                .getOrDefault("").toString())
            .put("title", x.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty())
            .put("text", x.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty())
            .put("when", sbn.notification.`when`)
        if (x.containsKey(Notification.EXTRA_IS_GROUP_CONVERSATION))
            n.put("chat", if (x.getBoolean(Notification.EXTRA_IS_GROUP_CONVERSATION)) "group" else "private")
        posted?.invoke(n)
    }

    companion object {
        /** Where posted notifications go; set by the app while it is up. */
        @Volatile var posted: ((JSONObject) -> Unit)? = null
    }
}
