/*
 * Application class that gives WorkManager a configuration with INFO as the minimum log level. On
 * creation it runs the app, service and analytics initializers, in that order.
 */
package jp.qualalia.spica.nextviewer

import android.util.Log
import androidx.multidex.MultiDexApplication
import androidx.work.Configuration
import app.analytics.AnalyticsTracker
import app.service.ServiceInitializer
import app.startup.AppInitializer

class App : MultiDexApplication(), Configuration.Provider {

	override fun getWorkManagerConfiguration(): Configuration {
		return Configuration.Builder()
				.setMinimumLoggingLevel(Log.INFO)
				.build()
	}

	override fun onCreate() {
		super.onCreate()
		AppInitializer.initialize(this)
		ServiceInitializer.setup(this)
		AnalyticsTracker.init(this)
	}
}
