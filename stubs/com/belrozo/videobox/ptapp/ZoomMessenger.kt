// Stand-in for the native messenger: the deep-link manager that the project's code reaches, and the
// messages the user asked to be reminded of, seeded from the setting res/raw/messenger_reminders.json
// (a reminder whose message was deleted keeps no text).
package com.belrozo.videobox.ptapp

import android.content.Context
import com.abhinaytrader.learners.R
import org.json.JSONArray

class ZoomMessenger(context: Context? = null) {
    val deepLinkManager: DeepLinkManager? = DeepLinkManager()

    private val reminders: List<String?> = context?.resources?.openRawResource(R.raw.messenger_reminders)
        ?.bufferedReader()?.use { JSONArray(it.readText()) }
        ?.let { all -> (0 until all.length()).map { all.getJSONObject(it) }.map { if (it.isNull("text")) null else it.getString("text") } }
        .orEmpty()

    /** The reminded messages' texts in the order they were set; null where the message is no longer available. */
    fun getReminders(): List<String?> = reminders
}
