package com.belrozo.videobox

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import com.spayee.reader.activity.BillingDetailsActivity
import com.spayee.reader.activity.OrderDetailsActivity
import com.spayee.reader.activity.ReportBlockActivity

/** The program's start: one button per screen that the code offers, each opening that screen. */
class LauncherActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        for ((title, open) in screens) {
            list.addView(Button(this).apply {
                text = title
                setOnClickListener { open(this@LauncherActivity) }
            })
        }
        setContentView(ScrollView(this).apply { addView(list) })
    }

    private val screens: List<Pair<String, (Activity) -> Unit>> = listOf(
        "Order details" to { it.startActivity(Intent(it, OrderDetailsActivity::class.java).putExtra(OrderDetailsActivity.ORDER, order(it))) },
        "Billing details" to { it.startActivity(Intent(it, BillingDetailsActivity::class.java).putExtra(BillingDetailsActivity.ORDER, order(it))) },
        "Report block" to { it.startActivity(Intent(it, ReportBlockActivity::class.java)) },
    )

    /** The order that the order and billing screens open with: the setting res/raw/order.json. */
    private fun order(activity: Activity) = activity.resources.openRawResource(R.raw.order).bufferedReader().use { it.readText() }
}
