package net.velrario.research.mockingp2.generation.test.variables

import kotlinx.serialization.Serializable
import net.velrario.research.mockingp2.generation.test.Identifiable
import net.velrario.research.mockingp2.generation.typing.GenericType

/**
 * A value that statements of a test case define and use.
 */
@Serializable
sealed class Variable : Identifiable {
    abstract val type: GenericType
}
