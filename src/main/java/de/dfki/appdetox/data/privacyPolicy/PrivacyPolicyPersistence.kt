/*
 * Contract for storing privacy-policy acceptance and observing it as a stream.
 */
package de.dfki.appdetox.data.privacyPolicy

import io.reactivex.Flowable

interface PrivacyPolicyPersistence {
    fun saveUserHasAcceptedPrivacyPolicy()
    fun getHasUserAcceptedPrivacyPolicy(): Flowable<Boolean>
}
