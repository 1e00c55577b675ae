/*
 * Holds a private composable lambda that renders nothing when invoked.
 */
package app.lanlalix.android

import androidx.compose.runtime.Composable

private val emptyContent: @Composable () -> Unit = {}
