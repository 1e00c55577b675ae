/*
 * Exception whose message is the copy key it carries.
 */
package app.lanlalix.android

class DraftFailure(val copyKey: String) : Exception(copyKey)
