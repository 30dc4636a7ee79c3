/*
 * Holds one candidate test for a genetic search: the mocks and captured variables of an existing
 * test, plus an ordered list of generated statements (definitions and stubs) that configure those
 * mocks. The search drives it through clone, crossover and mutate, and each of these ends in
 * validate. validate requires every statement parameter to be defined earlier in the list and no
 * variable to be defined twice. Goal scores are computed lazily and cached per goal. runtimeData
 * runs the test once through the shared executor and then freezes the case, so crossover and
 * mutate reject later edits. The companion's setup must run before runtimeData or
 * ExistingVariableGenerator is used.
 */
package net.velrario.research.mockingp2.generation.test

import java.nio.file.Path
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import mu.KLogger
import mu.KotlinLogging
import net.velrario.research.mockingp2.generation.GenerationConfig
import net.velrario.research.mockingp2.generation.ga.Chromosome
import net.velrario.research.mockingp2.generation.ga.OptimizationGoal
import net.velrario.research.mockingp2.generation.test.execution.RuntimeData
import net.velrario.research.mockingp2.generation.test.execution.classloaders.FileSystemClassLoader
import net.velrario.research.mockingp2.generation.test.execution.executors.TestExecutor
import net.velrario.research.mockingp2.generation.test.statements.ArrayStatement
import net.velrario.research.mockingp2.generation.test.statements.ClassLiteralStatement
import net.velrario.research.mockingp2.generation.test.statements.DefinitionStatement
import net.velrario.research.mockingp2.generation.test.statements.LiteralStatement
import net.velrario.research.mockingp2.generation.test.statements.MockStatement
import net.velrario.research.mockingp2.generation.test.statements.NullStatement
import net.velrario.research.mockingp2.generation.test.statements.Statement
import net.velrario.research.mockingp2.generation.test.statements.StubStatement
import net.velrario.research.mockingp2.generation.test.variables.CapturedVariable
import net.velrario.research.mockingp2.generation.test.variables.MockObject
import net.velrario.research.mockingp2.generation.test.variables.PredefinedVariable
import net.velrario.research.mockingp2.generation.test.variables.RootMockObject
import net.velrario.research.mockingp2.generation.test.variables.Variable
import net.velrario.research.mockingp2.generation.typing.GenericType
import net.velrario.research.mockingp2.generation.valuepool.MethodInvocationPool

/**
 * serialNumber defaults to the identity hash of a fresh Object, and it is part of data-class
 * equality, so two cases with identical content usually still compare unequal.
 */
@Serializable
data class TestCase(
    val testClassName: String,
    val testMethodName: String,
    val rootMockObjects: List<RootMockObject>, // Mocks declared in the original test method
    val capturedVariables: List<CapturedVariable>, // Objects that might be captured by lambda expressions
    val metrics: TestCaseMetrics,
    val serialNumber: Int = System.identityHashCode(Object())
) : Chromosome<TestCase> {
    /**
     * Order matters: a statement may only use variables that are predefined or defined by an
     * earlier entry. Because this is declared in the body, it takes no part in equals or hashCode.
     */
    private val _stubStatements = mutableListOf<Statement>()

    @Transient
    private val logger: KLogger = KotlinLogging.logger {}

    /**
     * Set to true once runtimeData has executed the test; crossover and mutate require it to be
     * false.
     */
    @Transient
    private var isFrozen = false

    @Transient
    private var _goals = mutableMapOf<OptimizationGoal<TestCase>, Double>()
    override val goals: Map<OptimizationGoal<TestCase>, Double>
        get() = _goals

    /**
     * Each goal is evaluated at most once per instance. The outer check skips the lock for cached
     * goals, and the inner check stops a second thread from evaluating a goal that was stored
     * while it waited.
     */
    override fun updateGoal(optimizationGoal: OptimizationGoal<TestCase>) {
        if (_goals.containsKey(optimizationGoal)) return
        synchronized(this) {
            if (_goals.containsKey(optimizationGoal)) return@synchronized
            _goals[optimizationGoal] = optimizationGoal.evaluate(this)
        }
    }

    @Transient
    private lateinit var _runtimeData: RuntimeData
    /**
     * The first read blocks the caller while the companion's executor runs this test. It then
     * freezes the case, because the recorded data describes exactly the current statement list.
     */
    val runtimeData: RuntimeData
        get() {
            if (!::_runtimeData.isInitialized) {
                synchronized(this) {
                    if (!::_runtimeData.isInitialized) {
                        _runtimeData = runBlocking {
                            testExecutor.executeTest(this@TestCase).also {
                                isFrozen = true
                            }
                        }
                    }
                }
            }
            return _runtimeData
        }

    /**
     * mutate requires this to be false and then sets it, so each instance mutates at most once; a
     * clone starts again at false.
     */
    @Transient
    var isMutated = false
        private set

    val stubStatements: List<Statement>
        get() = _stubStatements

    /**
     * Recomputed on every access, in this order: roots, captured variables, then defined variables
     * in statement order. checkVariables relies on it to detect duplicate definitions.
     */
    private val variables: List<Variable>
        get() = rootMockObjects + capturedVariables + stubStatements.filterIsInstance<DefinitionStatement>().map { it.variable }

    val mockObjects: List<MockObject>
        get() = variables.filterIsInstance<MockObject>()

    /**
     * Roots and captured variables are cloned first, and statements are then cloned in list order.
     * Each new definition's variable is recorded in the mapping before any later statement that
     * uses it is cloned. With withFitness, the goal cache and a copy of runtime data are carried
     * over, yet isFrozen stays false, so the copy can still be mutated.
     */
    override fun clone(withFitness: Boolean): TestCase {
        validate()

        val variableMapping: MutableMap<Variable, Variable> = mutableMapOf()
        rootMockObjects.forEach { variableMapping[it] = it.clone() }
        capturedVariables.forEach { variableMapping[it] = it.clone() }

        val newRoots = rootMockObjects.map { variableMapping.getValue(it) }.map { it as RootMockObject }
        val newCaptured = capturedVariables.map { variableMapping.getValue(it) }.map { it as CapturedVariable }

        val newTestCase = TestCase(testClassName, testMethodName, newRoots, newCaptured, metrics)

        stubStatements.forEach {
            val newStmt = it.clone(variableMapping)
            if (it is DefinitionStatement) {
                variableMapping[it.variable] = (newStmt as DefinitionStatement).variable
            }
            newTestCase._stubStatements.add(newStmt)
        }

        if (withFitness) {
            // Copies into a new map so that the two cases never share a goal cache.
            newTestCase._goals = _goals.toMap(mutableMapOf())
            if (::_runtimeData.isInitialized) newTestCase._runtimeData = _runtimeData.copy()
        }

        newTestCase.validate()
        check(!newTestCase.isFrozen)
        return newTestCase
    }

    private fun backwardSlice(stub: StubStatement): Set<Statement> = backwardSlice(listOf(stub))

    /**
     * Collects every statement a stub transitively depends on. Whenever the slice defines mock
     * objects not yet searched, it adds their stubs and traces those as well. Example: stub S on a
     * root takes mock m from definition D; round one yields {S, D} and finds m; round two adds m's
     * stubs and traces them; it returns when a round finds no new mock.
     */
    private fun backwardSlice(stubs: List<StubStatement>, searchedMocks: Set<MockObject> = emptySet(), slice: MutableSet<Statement> = mutableSetOf()): Set<Statement> {
        var currentStubs = stubs
        var currentSearched = searchedMocks

        while (true) {
            val worklist = ArrayDeque<Statement>(currentStubs)
            while (worklist.isNotEmpty()) {
                val currStmt = worklist.removeLast()
                slice.add(currStmt)

                // Predefined variables are skipped because no statement generates them, and
                // findGeneratingStatement would fail on them.
                currStmt.parameters.filterNot { it is PredefinedVariable }
                    .map { findGeneratingStatement(it) }
                    .forEach { worklist.addFirst(it) }
            }

            val newMocks = slice.filterIsInstance<DefinitionStatement>()
                .map { it.variable }
                .filterIsInstance<MockObject>()
                .toSet() - currentSearched

            if (newMocks.isEmpty()) return slice

            val stubsOfNewMocks = stubStatements.filterIsInstance<StubStatement>().filter { newMocks.contains(it.callMatcher.mockObject) }

            slice.addAll(stubsOfNewMocks)
            currentSearched = currentSearched + newMocks
            currentStubs = stubsOfNewMocks
        }
    }

    /**
     * Dependency depth: 0 for a statement with no non-predefined parameters, otherwise 1 plus the
     * deepest generating statement. Example: literal L is 0, definition D(L) is 1, and stub S(D)
     * is 2. Depth is recomputed recursively on each call.
     */
    private fun statementSortLevel(stmt: Statement): Int = stmt.parameters.filterNot { it is PredefinedVariable }.map { findGeneratingStatement(it) }.map { statementSortLevel(it) + 1 }.maxOrNull() ?: 0

    override fun crossover(other: TestCase) {
        // Add random stubs from the other into current, and remove some from current.

        require(!isFrozen)
        // Nothing is exchanged when either case has no statements.
        if (stubStatements.isEmpty() || other.stubStatements.isEmpty()) return

        // Only stubs on root mocks are exchanged directly; stubs on generated mocks arrive inside
        // the backward slices.
        val stubsOfThis = stubStatements.filterIsInstance<StubStatement>().filter { rootMockObjects.contains(it.callMatcher.mockObject) }
        val stubsOfOther = other.stubStatements.filterIsInstance<StubStatement>().filter { other.rootMockObjects.contains(it.callMatcher.mockObject) }

        // Each root stub of this case is dropped with probability one half, and definitions left
        // unused are then removed.
        stubsOfThis.forEach { if (GenerationConfig.random.nextBoolean()) _stubStatements.remove(it) }
        removeUnusedStatements()

        val stubsToInclude = stubsOfOther.map { if (GenerationConfig.random.nextBoolean()) it else null }.filterNotNull()

        val slicesOnOther = stubsToInclude.flatMap { other.backwardSlice(it) }.toSet()
        // Filtering the other case's list, rather than iterating the slice set, keeps the other's
        // order, so definitions are still copied before the statements that use them.
        val stmtsToInclude = other.stubStatements.filter { slicesOnOther.contains(it) }

        val variableMapping: MutableMap<Variable, Variable> = mutableMapOf()
        // The other case's roots and captured variables map to this case's of the same name.
        // single() throws unless the other case has exactly one variable of each name.
        rootMockObjects.forEach { m -> variableMapping[other.rootMockObjects.single { it.variableName == m.variableName }] = m }
        capturedVariables.forEach { c -> variableMapping[other.capturedVariables.single { it.variableName == c.variableName }] = c }

        stmtsToInclude.forEach {
            val newStmt = it.clone(variableMapping)
            if (it is DefinitionStatement && newStmt is DefinitionStatement) {
                variableMapping[it.variable] = newStmt.variable
            }
            _stubStatements.add(newStmt)
        }

        validate()
        check(!isFrozen)
    }

    /**
     * Loops because removing one definition can leave the definitions it used unreferenced.
     * Example: literal L is used only by definition D, and nothing uses D; one pass removes D and
     * a later pass removes L. The loop stops after a pass that removes nothing.
     */
    private fun removeUnusedStatements() {
        while (_stubStatements.removeIf { it is DefinitionStatement && !stubStatements.flatMap { stmt -> stmt.parameters }.contains(it.variable) }) {
            validate()
        }

        validate()
    }

    /**
     * For each call matcher with more than one stub, one stub is kept at random and the rest are
     * removed, along with any definitions they alone used.
     */
    private fun removeDuplicatedStubs() {
        val shouldRemove = stubStatements.filterIsInstance<StubStatement>()
            .groupBy { it.callMatcher }
            .filterValues { it.size > 1 }
            .flatMap { (_, stubs) -> stubs - stubs.random() }
            .toSet()

        _stubStatements.removeAll(shouldRemove)

        validate()
        removeUnusedStatements()
    }

    private fun validate() {
        check(checkVariables())
        check(checkStatementOrder())
    }

    /**
     * Each parameter must be predefined or generated at a smaller index than the statement using
     * it.
     */
    private fun checkStatementOrder(): Boolean = stubStatements.all { stmt ->
        val stmtIdx = stubStatements.indexOf(stmt)
        stmt.parameters.all { p -> p is PredefinedVariable || indexOfGeneratingStmt(p) < stmtIdx }
    }

    /**
     * Every parameter must be a known variable, and no variable may appear twice, such as one
     * defined by two statements.
     */
    private fun checkVariables(): Boolean {
        val allDefined = stubStatements.all { stmt -> stmt.parameters.all { p -> variables.contains(p) } }
        return allDefined && variables.size == variables.distinct().size
    }

    /**
     * The steps run in a fixed order: optional pruning, a size cap, one mutation action, optional
     * cleanup, then a dependency-respecting reshuffle. Pruning passes reExec as true, because
     * reading runtimeData would freeze this case.
     */
    override fun mutate(): Boolean {
        synchronized(this) {
            require(!isFrozen)
            require(!isMutated)
            isMutated = true

            // 30% chance to prune stubs
            if (GenerationConfig.random.nextDouble() < 0.3) runBlocking { pruneUnusedStubs(true) }
            // Removes random stubs and their orphaned definitions until at most 50 statements
            // remain.
            while (stubStatements.size > 50) {
                removeRandomStub()
                removeUnusedStatements()
            }

            val mutationActions = mutableListOf<() -> Unit>(
                { stubRandomMethod() }
            )

            // Stubbing new methods is always a candidate action; editing a statement becomes one
            // only when some statement is mutable.
            if (stubStatements.any { it.isMutable() }) mutationActions.add { mutateStatement() }

            mutationActions.random().invoke()

            validate()

            // 20% chance to remove unused statements.
            if (GenerationConfig.random.nextDouble() < 0.2) removeUnusedStatements()
            validate()

            // Re-shuffle
            val sortOrder = _stubStatements.associateWith { statementSortLevel(it) + GenerationConfig.random.nextDouble() }
            _stubStatements.shuffle(GenerationConfig.random)
            if (_stubStatements.size > 1) _stubStatements.sortBy { sortOrder[it] }
            validate()
        }
        return true
    }

    /**
     * One random stub on a root mock is withheld from the candidates, and a uniform pick is made
     * among the rest. If nothing is left to pick, the statement list is cleared.
     */
    private fun removeRandomStub() {
        val stubs = stubStatements.filterIsInstance<StubStatement>()
        if (stubs.isEmpty()) return

        val (stubForPreDef, stubForNonPreDef) = stubs.partition { rootMockObjects.contains(it.callMatcher.mockObject) }
        val candidate = (stubForPreDef + stubForNonPreDef).toMutableList()

        if (stubForPreDef.isNotEmpty()) candidate.remove(stubForPreDef.random())
        val toRemove = candidate.randomOrNull()

        if (toRemove != null) _stubStatements.remove(toRemove)
        else _stubStatements.clear()

        validate()
    }

    /**
     * Starting with stmt, each round removes the current statement and then queues every statement
     * at or after splittingIndex whose parameters include no variable defined at or after that
     * index. The mutation then runs on the shortened list, and the removed statements are appended
     * back in removal order. Anything the mutation appends therefore lands before them.
     */
    private inline fun <T : DefinitionStatement> hangUpDefinitionsForMutation(stmt: T, mutation: (T) -> Unit) {
        synchronized(this) {
            // Mutation on definition statements may raise some non-trivial issues.
            // !!!---!!!---!!!---!!!---
            // For example, assume we insert a new statement x = a + b, for generating src1,
            // and x = a * b, for generating src2. But if there is already a generation statement y = a + b,
            // then we would essentially use y instead of x when generating src2. Yet, this is forbidden,
            // as the order between statements is what we care about.

            // To address this issue, one of the resolution is to copy all definition statements after the mutating,
            // and split the statements between two lists.

            val splittingIndex = stubStatements.indexOf(stmt)
            val insertBackQueue = ArrayDeque<Statement>()

            // We break the statements with BFS, only populate unique ones.
            val bfsQueue = ArrayDeque<Statement>()
            bfsQueue.addFirst(stmt)
            while (bfsQueue.isNotEmpty()) {
                val currStmt = bfsQueue.removeLast()

                _stubStatements.remove(currStmt)

                val secondPart = stubStatements.drop(splittingIndex)
                val secondPartVars = secondPart.filterIsInstance<DefinitionStatement>()
                    .map { it.variable }.toSet()

                secondPart.filter { it.parameters.intersect(secondPartVars).isEmpty() }
                    .forEach { if (!bfsQueue.contains(it)) bfsQueue.addFirst(it) }

                insertBackQueue.addFirst(currStmt)
            }

            validate()

            mutation(stmt)

            validate()

            // addFirst with removeLast makes this queue first-in first-out, so statements return
            // in the order they were removed.
            while (insertBackQueue.isNotEmpty()) _stubStatements.add(insertBackQueue.removeLast())
        }
    }

    /**
     * The specific statement kinds are matched before the general DefinitionStatement branch,
     * because when takes the first matching branch.
     */
    internal fun mutateStatement() {
        val stmt = stubStatements.filter { it.isMutable() }.random()

        when (stmt) {
            is StubStatement -> mutateStubs(stmt)
            is LiteralStatement, is ClassLiteralStatement, is MockStatement, is NullStatement -> stmt.mutate(this)
            is DefinitionStatement -> hangUpDefinitionsForMutation(stmt) { it.mutate(this) }
        }
    }

    /**
     * The stub leaves the list before it mutates, and addStatement re-adds it at the end.
     * addStatement checks that every parameter it now uses is already defined; definitions it no
     * longer needs are then dropped.
     */
    private fun mutateStubs(stubStmt: StubStatement) {
        _stubStatements.remove(stubStmt)
        stubStmt.mutate(this)
        addStatement(stubStmt)
        validate()
        removeUnusedStatements()
    }

    /**
     * Stubs every recorded method of every mock, not just one. Resulting duplicates collapse to
     * one stub per call matcher.
     */
    internal fun stubRandomMethod() {
        // Save all result here to avoid concurrent modification exception.
        val candidates = mockObjects
            .flatMap { mock -> MethodInvocationPool.grabInvokedMethods(mock).map { mock to it } }

        candidates.forEach { (mock, method) ->
            check(variables.contains(mock))
            StubStatement.stubMethod(this, method, mock)
            validate()
        }

        removeDuplicatedStubs()

        if (candidates.isEmpty()) logger.warn("No stubable method found.")
    }

    /**
     * Appends at the end. The preconditions keep the order rule: every parameter must already be
     * defined, and a definition must introduce a new variable that does not use itself.
     */
    fun addStatement(stmt: Statement) {
        if (stmt is DefinitionStatement) {
            require(!variables.contains(stmt.variable))
            require(!stmt.parameters.contains(stmt.variable))
        }

        check(stmt.parameters.all { variables.contains(it) }) { "There are missing parameters for ${stmt::class}" }
        _stubStatements.add(stmt)
    }

    /**
     * By default nulls are disallowed only for primitive types, and the depth starts at the
     * configured limit.
     */
    fun populateValue(requestedType: GenericType, allowMock: Boolean = true, allowNull: Boolean = !requestedType.isPrimitive(), recursionDepth: Int = GenerationConfig.recursionDepthLimit): Variable =
        populateValue(ValuePopulationRequest(requestedType, allowMock, allowNull, recursionDepth))

    /**
     * At depth below zero, a fixed preference applies: literal, then array, then mock, then null.
     * Otherwise a random applicable generator is chosen, including reuse of an existing variable.
     * When none applies, the request is retried at depth -1.
     */
    fun populateValue(request: ValuePopulationRequest): Variable {
        // Always use simple generators for the last layer to avoid infinite recursion.
        if (request.recursionDepth < 0) {
            return when {
                LiteralStatement.isApplicable(request) -> LiteralStatement.populateValue(this, request)
                ArrayStatement.isApplicable(request) -> ArrayStatement.populateValue(this, request)
                MockStatement.isApplicable(request) -> MockStatement.populateValue(this, request)
                else -> NullStatement.populateValue(this, request).also {
                    logger.debug { "Falling back to null for $request" }
                }
            }
        }

        val generators = ValueGenerator.knownGenerators + ExistingVariableGenerator(this)

        return generators.filter { it.isApplicable(request) }
            .randomOrNull(GenerationConfig.random)
            ?.populateValue(this, request) ?: populateValue(request.copy(recursionDepth = -1))
    }

    private fun indexOfGeneratingStmt(variable: Variable) = stubStatements.indexOf(findGeneratingStatement(variable))

    /**
     * single throws unless exactly one definition exists, so callers must filter out predefined
     * variables, which have no defining statement.
     */
    private fun findGeneratingStatement(variable: Variable): DefinitionStatement {
        require(variables.contains(variable))
        return stubStatements.filterIsInstance<DefinitionStatement>().single { it.variable == variable }
    }

    override fun toString() = stubStatements.joinToString("\n")

    fun generateCode(): String = generateCode(stubStatements)

    // ======= Prune
    suspend fun pruneUnusedStubs(reExec: Boolean = false) {
        val stubStmts = stubStatements.filterIsInstance<StubStatement>()
        val usedReactions = if (reExec) testExecutor.executeTest(this).usedReactions else runtimeData.usedReactions

        stubStmts.forEach { stub -> stub.reactions.removeIf { !usedReactions.contains(it.uniqueId) } }
        _stubStatements.removeAll(stubStmts.filter { it.reactions.isEmpty() }.toSet())

        validate()
        removeUnusedStatements()
    }

    // ======= Value generator
    class ExistingVariableGenerator(val testCase: TestCase) : ValueGenerator {
        override fun isApplicable(request: ValuePopulationRequest): Boolean = testCase.variables
            .filter { request.allowMock || it !is MockObject }
            .filter { request.allowNull || it is PredefinedVariable || testCase.findGeneratingStatement(it) !is NullStatement }
            .any { request.requestedType.isAssignableFrom(it.type, classLoader) }

        override fun populateValue(targetTestCase: TestCase, request: ValuePopulationRequest): Variable = testCase.variables
            .filter { request.allowMock || it !is MockObject }
            .filter { request.allowNull || it is PredefinedVariable || testCase.findGeneratingStatement(it) !is NullStatement }
            .filter { request.requestedType.isAssignableFrom(it.type, classLoader) }
            .random(GenerationConfig.random)
    }

    companion object {
        /**
         * Variables are collected in order of first appearance, with a definition's parameters
         * before its own variable. Predefined variables keep their names, and all others become
         * var0, var1 and so on. Example: [x = literal, stub using m and x] names x var0.
         */
        fun generateCode(statements: List<Statement>): String {
            val builder = StringBuilder()

            var variableCounter = 0
            val variables = statements.flatMap { if (it is DefinitionStatement) it.parameters + it.variable else it.parameters }.distinct()
            val varNameMap = variables.associateWith { if (it is PredefinedVariable) it.variableName else "var${variableCounter++}" }

            statements.forEach { builder.append(it.generateCode(varNameMap)).append('\n') }

            return builder.toString()
        }

        /**
         * Both are set only by setup; reading either before setup throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var classLoader: ClassLoader
        private lateinit var testExecutor: TestExecutor

        /**
         * Replaces the class loader and executor shared by all TestCase instances.
         */
        fun setup(classPath: List<Path>, testExecutor: TestExecutor) {
            this.classLoader = FileSystemClassLoader(classPath)
            this.testExecutor = testExecutor
        }
    }
}
