package net.velrario.research.mockingp2.generation.valuepool

import kotlin.text.MatchResult

/**
 * Same as the other matcher: yields the full match, not a group.
 */
internal val insertToPoolMatchValue3: (MatchResult) -> String = { it.value }
