package de.dfki.appdetox.utils

import android.annotation.SuppressLint
import android.app.Application
import android.content.ContentResolver
import android.content.Context
import android.content.res.Resources

import de.dfki.appdetox.data.privacyPolicy.PrivacyPolicyPersistence
import de.dfki.appdetox.data.privacyPolicy.PrivacyPolicyPersistenceImpl
import de.dfki.appdetox.data.settings.SettingsPersistenceImpl
import de.dfki.appdetox.logging.Tracker

import org.wordpress.passcodelock.AppLockManager

class AppDetoxApplication : Application() {
	companion object {
		// The lateinit properties below are set once in onCreate and are then
		// available to callers in static contexts.
		@JvmStatic
		val staticResources: Resources
			get() = appContext.resources
		/**
		 * Reading this before onCreate assigns it throws UninitializedPropertyAccessException, and
		 * the getters above and below depend on it.
		 */
		@JvmStatic
		lateinit var appContext: Context
			private set
		@JvmStatic
		lateinit var privacyPolicyPersistence: PrivacyPolicyPersistence
			private set
		
		/**
		 * Returns the string with the given ID from the application context.
		 * @param resourceId The ID of the string resource, accessible via R.string.
		 * @return The specific string.
		 */
		@JvmStatic
		@Suppress("unused")
		fun getStaticStringResource(resourceId: Int): String
					  = appContext.resources.getString(resourceId)

		/**
		 * See [getStaticStringResource]
		 * @param resourceId The ID of the string array resource, accessible via R.array.
		 * @return The specific string array.
		 */
		@SuppressLint("NewApi")
		@JvmStatic
		@Suppress("unused")
		fun getStaticStringArrayResource(resourceId: Int): Array<String>
					  = appContext.resources.getStringArray(resourceId)

		@SuppressLint("WrongConstant")
		@JvmStatic
		@Suppress("unused")
		fun getStaticSystemService(name: String): Any? =
					appContext.getSystemService(name)

		@JvmStatic
		val staticContentResolver: ContentResolver
			get() = appContext.contentResolver
	}

	override fun onCreate() {
		super.onCreate()

		// Get the static application context for later use in static contexts
		appContext = applicationContext

		// This needs appContext to be assigned first, and Tracker in turn needs this persistence.
		privacyPolicyPersistence = PrivacyPolicyPersistenceImpl(appContext)
		// Tracker's late init depends on whether the user has accepted the privacy policy.
		Tracker.lateInit(privacyPolicyPersistence.getHasUserAcceptedPrivacyPolicy())

		// This runs on every application start, before the lock is installed.
		SettingsPersistenceImpl(applicationContext).migrateVersion()

		// The lock is registered first because enable() acts on whatever lock the manager
		// currently holds.
		AppLockManager.getInstance().setCurrentAppLock(AppDetoxLock(this))
		AppLockManager.getInstance().appLock.enable()
	}
}
