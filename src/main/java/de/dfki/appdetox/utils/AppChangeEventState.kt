/*
 * Keeps the newest app change event in a processor seeded with a starting event; notifyAppChange
 * pushes events to subscribers.
 */
package de.dfki.appdetox.utils

import io.reactivex.Flowable
import io.reactivex.processors.BehaviorProcessor

object AppChangeEventState {
	private val appChangeProcessor = BehaviorProcessor.createDefault(
		 @Suppress("HardCodedStringLiteral") AppChangeEvent("de.dfki.appdetox")
	)
	
	/**
	 * Slow subscribers skip to the newest event.
	 */
	val appChangeEventsFlowable: Flowable<AppChangeEvent>
		get() = appChangeProcessor.onBackpressureLatest()
	
	/**
	 * Never empty, thanks to the seed.
	 */
	fun getLastAppChangeEvent(): AppChangeEvent = appChangeProcessor.value
	
	fun notifyAppChange(appChangeEvent: AppChangeEvent) {
		appChangeProcessor.onNext(appChangeEvent)
	}
}
