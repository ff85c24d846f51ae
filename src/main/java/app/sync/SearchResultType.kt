/*
 * Three constants, which kotlinx.serialization encodes by their constant names by default.
 */
package app.sync

import kotlinx.serialization.Serializable

@Serializable
enum class SearchResultType {
    CustomCard, CourseCard, CourseLesson
}
