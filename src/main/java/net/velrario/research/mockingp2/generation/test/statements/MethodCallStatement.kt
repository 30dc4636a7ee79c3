/*
 * Defines a local variable by calling a reflected method and storing what it returns. At run time
 * it resolves the method through the environment's class loader, reads the receiver and arguments
 * from locals bound earlier, and wraps exceptions raised by the target as TargetCodeException.
 * During search it can be mutated by re-populating one argument or the receiver through the owning
 * TestCase, cloned against a variable remapping, and rendered as source text. The companion object
 * is a ValueGenerator: it picks a pool method whose return type materializes to the requested
 * type, populates that method's receiver and arguments, and appends the new statement to the test
 * case.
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
import net.velrario.research.mockingp2.generation.typing.GenericMethod
import net.velrario.research.mockingp2.generation.typing.GenericType
import net.velrario.research.mockingp2.generation.valuepool.APICallPool

@Serializable
data class MethodCallStatement(
    val method: GenericMethod,
    private var baseObject: Variable?,
    private val arguments: MutableList<Variable>,
    override val uniqueId: Int = GenerationConfig.generateId()
) : DefinitionStatement() {
    /**
     * The defined variable shares the statement's uniqueId and is typed by the method's return
     * type.
     */
    override val variable: Variable = LocalVariable(method.returnType, uniqueId)

    /**
     * A null receiver marks a static call, and the companion leaves the receiver null exactly when
     * the method is static.
     */
    private fun isStatic(): Boolean = baseObject == null

    override fun generateValue(environment: ExecutionEnvironment): Any? {
        val jvmMethod = method.getJvmMethod(environment.classLoader)
        // getValue throws if a receiver or argument was not bound by an earlier statement, so
        // statements must execute in order.
        val baseObject = baseObject?.let { environment.localVariables.getValue(it) }
        val actualArguments = arguments.map { environment.localVariables.getValue(it) }
        try {
            return jvmMethod.invoke(baseObject, *actualArguments.toTypedArray())
        } catch (e: InvocationTargetException) {
            throw TargetCodeException(e.targetException)
        } catch (e: NullPointerException) {
            throw TargetCodeException(e)
        }
    }

    override val parameters: List<Variable> get() {
        // The receiver comes first, then the arguments in order, so x.m(a, b) yields [x, a, b].
        return (baseObject?.let { listOf(it) } ?: emptyList()) + arguments
    }

    override fun isMutable(): Boolean = parameters.isNotEmpty()
    /**
     * At most one mutation is applied, and a static call with no arguments stays unchanged.
     */
    override fun mutate(chromosome: TestCase) {
        val mutationChoices = mutableListOf<() -> Unit>()
        if (arguments.isNotEmpty()) {
            // indexOf finds the first equal entry, so if the same variable fills two slots, the
            // first one is replaced.
            mutationChoices += {
                val argument = arguments.random(GenerationConfig.random)
                val idx = arguments.indexOf(argument)
                val newArg = chromosome.populateValue(argument.type)
                arguments[idx] = newArg
            }
        }

        if (!isStatic()) {
            // Null is forbidden here so that the call stays an instance call.
            mutationChoices += {
                baseObject = chromosome.populateValue(baseObject!!.type, allowNull = false)
            }
        }

        mutationChoices.randomOrNull(GenerationConfig.random)?.invoke()
    }

    /**
     * The clone gets a fresh uniqueId from the default parameter and is therefore unequal to the
     * original, and every parameter must be a key in variableMap.
     */
    override fun clone(variableMap: Map<Variable, Variable>): MethodCallStatement {
        return MethodCallStatement(
            method,
            baseObject?.let { variableMap.getValue(it) },
            arguments.map { variableMap.getValue(it) }.toMutableList()
        )
    }

    override fun generateValueCode(variableNames: Map<Variable, String>) = buildString {
        // Static calls are qualified by the raw type name with '$' turned into '.', so
        // Outer$Inner.make becomes Outer.Inner.make.
        val identifier = baseObject?.let { "${variableNames.getValue(it)}.${method.name}" }
            ?: "${method.declaringType.rawTypeName.replace("$", ".")}.${method.name}"
        append(identifier)
        append("(${arguments.joinToString(", ") { variableNames.getValue(it) }})")
    }

    // Statements are identified solely by their unique id
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MethodCallStatement) return false
        if (uniqueId != other.uniqueId) return false
        return true
    }

    override fun hashCode(): Int = uniqueId

    override fun toString(): String {
        return "MethodCallStatement(method=$method, baseObject=$baseObject, arguments=$arguments, uniqueId=$uniqueId)"
    }

    companion object : ValueGenerator {
        private fun searchForMethods(requestedType: GenericType): Sequence<GenericMethod> {
            return APICallPool.searchForMethods(requestedType)
                .mapNotNull { runCatching { it.materializeUsingReturnType(requestedType) }.getOrNull() }
                .filter { it.isMaterialized() }
        }

        override fun isApplicable(request: ValuePopulationRequest): Boolean {
            return searchForMethods(request.requestedType).any()
        }

        override fun populateValue(targetTestCase: TestCase, request: ValuePopulationRequest): Variable {
            // random throws on an empty list, so this relies on isApplicable having returned true
            // for the same request.
            val method = searchForMethods(request.requestedType).toList().random(GenerationConfig.random)
            val baseObject = if (method.isStatic) {
                null
            } else {
                // The receiver is populated at a recursion depth one below the request's.
                targetTestCase.populateValue(method.declaringType, false, false, request.recursionDepth - 1)
            }
            val args = method.populateArguments(targetTestCase, request.recursionDepth)

            val methodStmt = MethodCallStatement(method, baseObject, args.toMutableList())
            targetTestCase.addStatement(methodStmt)
            return methodStmt.variable
        }
    }
}
