/*
 * Three update kinds; declaration order makes REQUIRED compare greater than RECOMMENDED and
 * CURRENT.
 */
package de.jalterix.nowcast

enum class AppUpdateKind { CURRENT, RECOMMENDED, REQUIRED }
