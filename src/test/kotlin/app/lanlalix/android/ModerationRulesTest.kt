/*
 * Plain JVM tests, with no Android runner, of the pure permission rules used by management
 * screens. They cover which hub entries a role and its permissions unlock, when permission edits
 * may be saved, and who may decide a profile change.
 */
package app.lanlalix.android

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ModerationRulesTest {
    /**
     * Builds a user JSON with the role and a permissions list, the shape that the rules below
     * read.
     */
    private fun user(role: String, vararg permissions: String) = json("role" to role, "permissions" to listJson(permissions.toList()))

    @Test
    fun theHubShowsEachPageOnlyToThoseItsPermissionLetIn() {
        // A moderator without permissions sees only the overdue entry.
        assertEquals(listOf("overdue"), managementEntries(user("moderator")).map { it.kind })
        // The city review permission adds two reviewWorks entries ahead of overdue.
        assertEquals(
            listOf("reviewWorks", "reviewWorks", "overdue"),
            managementEntries(user("moderator", "review_city_content")).map { it.kind },
        )
        val owner = managementEntries(user("owner")).map { it.kind }
        assertTrue(owner.containsAll(listOf("users", "ads", "operations", "reports", "locationIssues", "reviewProfiles", "cityManagerReview")))
        // Review and operations permissions alone never unlock users or ads.
        assertFalse(managementEntries(user("moderator", "review_content", "view_operations")).any { it.kind == "users" || it.kind == "ads" })
        // An empty user JSON has no permissions at all.
        assertFalse(staffCan(JSONObject(), "review_content"))
    }

    @Test
    fun permissionsSaveOnlyWithAChoiceAndACityForCityReview() {
        // A true first argument is enough by itself. Otherwise a permission must be chosen, and
        // city review also needs a city key.
        assertTrue(permissionsSavable(true, emptyList(), ""))
        assertFalse(permissionsSavable(false, emptyList(), ""))
        assertFalse(permissionsSavable(false, listOf("review_city_content"), ""))
        assertTrue(permissionsSavable(false, listOf("review_city_content"), "JP|tokyo"))
    }

    @Test
    fun onlyTheOwnerDecidesOnTheirOwnProfileChange() {
        val row = json("id" to "u-1")
        // A moderator cannot decide on a change to their own profile, but the owner can.
        assertFalse(canDecideProfile(json("id" to "u-1", "role" to "moderator"), row))
        assertTrue(canDecideProfile(json("id" to "u-1", "role" to "owner"), row))
        assertTrue(canDecideProfile(json("id" to "u-2", "role" to "moderator"), row))
    }
}
