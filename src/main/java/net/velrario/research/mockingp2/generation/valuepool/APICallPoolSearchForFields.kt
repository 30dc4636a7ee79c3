package net.velrario.research.mockingp2.generation.valuepool

import kotlin.sequences.SequenceScope

import net.velrario.research.mockingp2.generation.isStatic
import net.velrario.research.mockingp2.generation.typing.GenericField
import net.velrario.research.mockingp2.generation.typing.GenericType

/**
 * Static fields on the requested class match only by exact raw type name, while test-related field
 * refs also accept assignable subtypes.
 */
internal fun searchForFieldsBody(requestedType: GenericType): suspend SequenceScope<GenericField>.() -> Unit = {
    val jvmType = requestedType.getJvmClass(APICallPool.classLoader)
    jvmType.fields
        .filter { it.isStatic && it.type.typeName == requestedType.rawTypeName }
        .map { GenericField.parse(it) }
        .forEach { this.yield(it) }

    yieldAll(
        APICallPool.cutRelatedFieldRef
            .filter { requestedType.isAssignableFrom(it.fieldType, APICallPool.classLoader) }
    )
}
