package com.spayee.applicationlevel

import android.app.Application

class ApplicationLevel : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        private lateinit var instance: ApplicationLevel

        @JvmStatic
        fun getInstance(): ApplicationLevel = instance
    }
}
