// Stand-in for GitLive's Firebase entry object (dev.gitlive:firebase-app). The registry serves
// GitLive's JVM build, but it bundles its own copies of android.* and androidx classes (which clash
// with Robolectric's) and signs in only against Google's fixed hosts, so it cannot run here.
package dev.gitlive.firebase

/** The receiver of the `Firebase.auth` and `Firebase.firestore` extensions. */
object Firebase
