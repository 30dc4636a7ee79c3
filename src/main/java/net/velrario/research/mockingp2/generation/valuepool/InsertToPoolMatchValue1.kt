package net.velrario.research.mockingp2.generation.valuepool

import kotlin.text.MatchResult

/**
 * Returns the whole matched text, ignoring capture groups.
 */
internal val insertToPoolMatchValue1: (MatchResult) -> String = { it.value }
