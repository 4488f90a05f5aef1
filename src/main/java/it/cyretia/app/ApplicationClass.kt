/*
 * Sets up OneSignal push messaging when the process starts, logs the device in under a persistent
 * anonymous external id, and asks for notification permission off the main thread.
 */
package it.cyretia.app

import android.app.Application
import android.content.Context
import com.onesignal.OneSignal
import com.onesignal.debug.LogLevel
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ApplicationClass : Application() {
    override fun onCreate() {
        super.onCreate()

        OneSignal.Debug.logLevel = LogLevel.VERBOSE

        OneSignal.initWithContext(this, "YOUR_ONESIGNAL_APP_ID")

        OneSignal.login(getOrCreateAnonExternalId())

        CoroutineScope(Dispatchers.IO).launch {
            OneSignal.Notifications.requestPermission(true)
        }
    }

    /**
     * Reuses the stored id when it is not blank; otherwise it creates one shaped like anon_<uuid>
     * and saves it, so a device keeps the same id across launches.
     */
    private fun getOrCreateAnonExternalId(): String {
        val prefs = getSharedPreferences("onesignal_prefs", Context.MODE_PRIVATE)
        val existing = prefs.getString("anon_external_id", null)
        if (!existing.isNullOrBlank()) return existing

        val generated = "anon_" + UUID.randomUUID().toString()
        prefs.edit().putString("anon_external_id", generated).apply()
        return generated
    }
}
