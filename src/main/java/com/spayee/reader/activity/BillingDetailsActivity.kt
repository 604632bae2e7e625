/*
 * Hosts BillingDetailsFragment in android.R.id.content, built from the ORDER extra, and lets
 * callers find it by its tag.
 */
package com.spayee.reader.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.spayee.reader.fragments.BillingDetailsFragment

/** The billing details screen: hosts the BillingDetailsFragment of the order in extra ORDER (JSON). */
class BillingDetailsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on a fresh start, since after recreation the fragment manager restores the fragment
        // itself. commitNow adds the fragment before onCreate returns, so getBillingFragment finds
        // it.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, BillingDetailsFragment.newInstance(intent.getStringExtra(ORDER).orEmpty()), BILLING)
                .commitNow()
        }
    }

    /**
     * Null until the fragment is added.
     */
    fun getBillingFragment(): BillingDetailsFragment? =
        supportFragmentManager.findFragmentByTag(BILLING) as? BillingDetailsFragment

    companion object {
        const val ORDER = "ORDER"
        private const val BILLING = "BILLING"
    }
}
