/*
 * Builds a value for a test case by calling a constructor of the requested class type with
 * argument variables from earlier statements. The companion object is the generator side: it looks
 * up constructors for the type in APICallPool, binds them to that type, picks one at random, fills
 * its arguments, adds the new statement to the test case and returns its result variable. Later,
 * execution resolves the JVM constructor through the environment's class loader and invokes it
 * with the runtime argument values. The same statement also renders Java source, can be mutated by
 * replacing one argument, and can be cloned with its variables remapped.
 */
package net.velrario.research.mockingp2.generation.test.statements

import java.lang.reflect.InvocationTargetException
import kotlinx.serialization.Serializable
import net.velrario.research.mockingp2.generation.GenerationConfig
import net.velrario.research.mockingp2.generation.test.TargetCodeException
import net.velrario.research.mockingp2.generation.test.TestCase
import net.velrario.research.mockingp2.generation.test.ValueGenerator
import net.velrario.research.mockingp2.generation.test.ValuePopulationRequest
import net.velrario.research.mockingp2.generation.test.execution.ExecutionEnvironment
import net.velrario.research.mockingp2.generation.test.variables.LocalVariable
import net.velrario.research.mockingp2.generation.test.variables.Variable
import net.velrario.research.mockingp2.generation.typing.GenericClassType
import net.velrario.research.mockingp2.generation.typing.GenericConstructor
import net.velrario.research.mockingp2.generation.typing.GenericType
import net.velrario.research.mockingp2.generation.valuepool.APICallPool

@Serializable
data class ConstructorStatement(
    /**
     * The [GenericConstructor] instance representing the function call
     */
    val constructor: GenericConstructor,
    /**
     * Variables used as arguments for [constructor]
     */
    private val arguments: MutableList<Variable>,
    override val uniqueId: Int = GenerationConfig.generateId()
) : DefinitionStatement() {

    companion object : ValueGenerator {
        /**
         * Only class types give candidates, and a constructor whose materialization throws is
         * silently dropped by runCatching, so a failure only shrinks the sequence.
         */
        private fun searchForConstructors(requestedType: GenericType): Sequence<GenericConstructor> {
            return if (requestedType is GenericClassType) {
                APICallPool.searchForConstructors(requestedType).mapNotNull {
                    runCatching { it.materializeUsingDeclaringType(requestedType) }.getOrNull()
                }
            } else {
                emptySequence()
            }
        }

        override fun isApplicable(request: ValuePopulationRequest): Boolean {
            // The lazy sequence stops at the first fully materialized constructor.
            return searchForConstructors(request.requestedType).any { it.isMaterialized() }
        }

        override fun populateValue(targetTestCase: TestCase, request: ValuePopulationRequest): Variable {
            val viableConstructors = searchForConstructors(request.requestedType).filter { it.isMaterialized() }.toList()
            // This assumes at least one materialized constructor survived the search; random throws
            // on an empty list, so callers should check isApplicable first.
            val randomlySelectedConstructor = viableConstructors.random(GenerationConfig.random)
            val arguments = randomlySelectedConstructor.populateArguments(targetTestCase, request.recursionDepth).toMutableList()
            // The statement is created and added only after all of its arguments have been
            // populated.
            val genStatement = ConstructorStatement(randomlySelectedConstructor, arguments)
            targetTestCase.addStatement(genStatement)
            return genStatement.variable
        }
    }

    /**
     * The result variable takes the constructor's declaring type and this statement's uniqueId.
     */
    override val variable: Variable = LocalVariable(constructor.declaringType, uniqueId)

    override fun generateValue(environment: ExecutionEnvironment): Any {
        val jvmConstructor = constructor.getJvmConstructor(environment.classLoader)
        // Every argument must already have a runtime value; getValue throws for a variable with no
        // value, so the statements defining the arguments must run first.
        val actualArgs = arguments.map { environment.localVariables.getValue(it) }
        try {
            return jvmConstructor.newInstance(*actualArgs.toTypedArray())
        } catch (e: InvocationTargetException) {
            throw TargetCodeException(e.targetException)
        }
    }

    override val parameters: List<Variable> get() {
        return arguments
    }

    /**
     * A constructor without arguments has nothing that mutate could replace.
     */
    override fun isMutable(): Boolean {
        return arguments.isNotEmpty()
    }

    override fun mutate(chromosome: TestCase) {
        // Mutating constructors is done by generating new parameters
        val selectedArgument = arguments.random()
        // If the same variable appears twice, indexOf returns its first position, so that slot is
        // the one replaced.
        val selectedArgumentIdx = arguments.indexOf(selectedArgument)
        val newArgument = chromosome.populateValue(selectedArgument.type)
        arguments[selectedArgumentIdx] = newArgument
    }

    override fun clone(variableMap: Map<Variable, Variable>): ConstructorStatement {
        // Each argument must be a key in variableMap, and the default uniqueId gives the clone a
        // fresh id, so it never equals the original.
        return ConstructorStatement(constructor, arguments.map { variableMap.getValue(it) }.toMutableList())
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ConstructorStatement) return false

        // Identity rests on uniqueId alone, so mutating arguments keeps equality and hashCode
        // unchanged.
        if (uniqueId != other.uniqueId) return false
        return true
    }

    override fun hashCode(): Int {
        return uniqueId
    }

    override fun generateValueCode(variableNames: Map<Variable, String>): String {
        val argumentCode = arguments.joinToString(", ") { variableNames.getValue(it) }
        // For rawTypeName "a.Outer$Inner" with arguments named x and y, this yields "new
        // a.Outer.Inner(x, y)".
        return "new ${constructor.declaringType.rawTypeName.replace("$", ".")}($argumentCode)"
    }
}
