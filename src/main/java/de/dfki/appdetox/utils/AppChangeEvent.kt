/*
 * Holds one app switch: previous package, current package, runtime.
 */
package de.dfki.appdetox.utils

data class AppChangeEvent(
	val previousPackageName: String?,
	val currentPackageName: String,
	val runtime: Long
) {
	/**
	 * Starting event with no previous package and zero runtime.
	 */
	@Suppress("HardCodedStringLiteral")
	constructor(currentPackageName: String) : this(null, currentPackageName, 0)
}
