/*
 * Shows the report-block layout without the action bar; the layout's own back button finishes the
 * activity.
 */
package com.spayee.reader.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.ui.binding.ReportBlockBinding

/** The report-block screen, inflated through its data binding (ReportBlockBinding). */
class ReportBlockActivity : AppCompatActivity() {

    /**
     * Set in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var binding: ReportBlockBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ReportBlockBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.hide()
        binding.backButton.setOnClickListener { finish() }
    }
}
