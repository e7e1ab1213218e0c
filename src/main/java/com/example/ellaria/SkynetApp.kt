package com.example.ellaria

import android.app.Application
import androidx.work.Configuration

/** Starts WorkManager on demand, since no manifest merger adds its start-up provider. */
class SkynetApp : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
