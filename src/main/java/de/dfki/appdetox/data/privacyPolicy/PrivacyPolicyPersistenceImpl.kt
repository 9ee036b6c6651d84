/*
 * Stores privacy-policy acceptance in private shared preferences and mirrors it in a
 * BehaviorProcessor. The processor is seeded from the stored flag at construction, so new
 * subscribers immediately get the current value. They get true once
 * saveUserHasAcceptedPrivacyPolicy runs.
 */
package de.dfki.appdetox.data.privacyPolicy

import android.content.Context
import android.content.SharedPreferences

import io.reactivex.Flowable
import io.reactivex.processors.BehaviorProcessor

class PrivacyPolicyPersistenceImpl(context: Context) : PrivacyPolicyPersistence {

    private val sharedPreferences: SharedPreferences
    private val privacyPolicyProcessor: BehaviorProcessor<Boolean>

    init {
        sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE)
        // A missing key reads as false, so a fresh install starts out not accepted.
        privacyPolicyProcessor = BehaviorProcessor.createDefault(sharedPreferences.getBoolean(KEY_ACCEPTED_PRIVACY_POLICY, false))
    }

    /**
     * onBackpressureLatest lets a slow subscriber skip to the newest value instead of failing.
     */
    override fun getHasUserAcceptedPrivacyPolicy(): Flowable<Boolean> =
        privacyPolicyProcessor.onBackpressureLatest()

    override fun saveUserHasAcceptedPrivacyPolicy() {
        // apply writes asynchronously, but the processor is updated at once, so observers do not
        // wait for the disk write.
        sharedPreferences.edit().putBoolean(KEY_ACCEPTED_PRIVACY_POLICY, true).apply()
        privacyPolicyProcessor.onNext(true)
    }

    companion object {
        private const val SHARED_PREFERENCES_FILENAME = "de.dfki.appdetox_privacy_policy"
        private const val KEY_ACCEPTED_PRIVACY_POLICY = "accepted_privacy_policy"
    }
}
