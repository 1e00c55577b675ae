package app.lanlalix.android

import android.app.Activity

/** Google sign-in: fetches a server challenge, obtains a Google identity for
 *  its nonce and exchanges it for a signed-in user.
 */
suspend fun loginWithGoogle(model: LanlaLixModel, activity: Activity?) {
  val challenge = model.repo.challenge()
  // Throws IllegalArgumentException on a null activity, but only after the challenge request has
  // run.
  val idToken = googleIdentity(requireNotNull(activity), challenge.getString("nonce"))
  val user = model.repo.googleLogin(challenge.getString("id"), idToken)
  model.signedIn(user)
}
