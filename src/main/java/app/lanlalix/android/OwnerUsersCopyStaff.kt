/*
 * Passes "staff." followed by the given name to copy, so "title" becomes "staff.title".
 */
package app.lanlalix.android

import android.content.Context

internal class OwnerUsersCopyStaff(
    private val context: Context
) : (String) -> CharSequence {
    override fun invoke(name: String): CharSequence {
        return copy(
            context,
            "staff.$name"
        )
    }
}
