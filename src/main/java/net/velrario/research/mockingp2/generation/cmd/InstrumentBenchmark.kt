/*
 * Prepares one benchmark directory for instrumented runs: it reads info.yml, compiles the
 * benchmark, then rewrites the named test method's bytecode in a fixed pipeline. The three
 * coverage and distance collectors each take the previous stage's bytes and return new bytes plus
 * a count. injectObjectRegister then adds callback calls that report mocks and captured locals.
 * The result is written into a copy of test-classes, and the counts and types it collected are
 * written to metadata.yml.
 */
package net.velrario.research.mockingp2.generation.cmd

import arrow.core.Option
import arrow.core.filterOption
import arrow.core.none
import arrow.core.some
import com.charleskorn.kaml.Yaml
import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.options.convert
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.required
import com.github.ajalt.clikt.parameters.options.validate
import mu.KotlinLogging
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import net.velrario.research.mockingp2.benchmark.BenchmarkEntry
import net.velrario.research.mockingp2.benchmark.compileBenchmark
import net.velrario.research.mockingp2.generation.test.TestCaseMetadata
import net.velrario.research.mockingp2.generation.test.execution.ByteCodeLocator
import net.velrario.research.mockingp2.generation.test.execution.callback.ExecutorCallback
import net.velrario.research.mockingp2.generation.test.execution.classloaders.FileSystemClassLoader
import net.velrario.research.mockingp2.generation.test.execution.datacollector.AssertionCoverageCollector
import net.velrario.research.mockingp2.generation.test.execution.datacollector.AssertionDistanceCollector
import net.velrario.research.mockingp2.generation.test.execution.datacollector.ExerciseCoverageCollector
import net.velrario.research.mockingp2.generation.typing.GenericType
import net.velrario.research.mockingp2.utils.copyRecursively
import net.velrario.research.mockingp2.utils.isAssertion
import net.velrario.research.mockingp2.utils.isMockCreation
import net.velrario.research.mockingp2.utils.parseIntoAsmClass
import net.velrario.research.mockingp2.utils.toByteCode
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.InsnList
import org.objectweb.asm.tree.InsnNode
import org.objectweb.asm.tree.LdcInsnNode
import org.objectweb.asm.tree.MethodInsnNode
import org.objectweb.asm.tree.MethodNode
import org.objectweb.asm.tree.VarInsnNode
import okio.FileSystem
import okio.Path.Companion.toPath
import okio.buffer

class InstrumentBenchmark : CliktCommand(name = "instrument-benchmark") {
    private val logger = KotlinLogging.logger {}
    private val fs: FileSystem by lazy { FileSystem.SYSTEM }
    /**
     * The path must already name a directory; otherwise validation fails with the path itself as
     * the message.
     */
    private val inputDir by option("--input-dir")
        .convert { it.toPath() }
        .required()
        .validate {
            if (!fs.metadata(it).isDirectory) {
                fail(it.toString())
            }
        }

    override fun run() {
        val benchmarkString =
            fs.source(inputDir.resolve("info.yml")).buffer().use { it.readUtf8() }
        val benchmarkInfo: BenchmarkEntry = Yaml.default.decodeFromString(benchmarkString)
        logger.info { "Processing $inputDir" }
        logger.info { "Compiling" }
        compileBenchmark(inputDir, benchmarkInfo)

        logger.info { "Instrumenting CUT package" }
        val cutPackage = benchmarkInfo.classUnderTest.substringBeforeLast('.').replace('.', '/')
        logger.info { "Instrumenting Test Class" }
        // Reads from target/test-classes, so this only works after compileBenchmark has produced
        // the compiled test classes.
        val testClass = ByteCodeLocator(
            listOf(
                inputDir.resolve("target").resolve("test-classes").toNioPath()
            )
        )
            .readByteCode(benchmarkInfo.testClass)
        // Each collector takes the bytes returned by the one before it, so later stages see the
        // instructions inserted by earlier stages.
        val (exerciseCoveredTest, totalExercises) = ExerciseCoverageCollector.instrument(
            benchmarkInfo.testMethod,
            testClass
        )
        val (assertDistTest, assertEqualsCount) = AssertionDistanceCollector.instrument(
            benchmarkInfo.testMethod,
            exerciseCoveredTest
        )
        val (assertCoverageTest, assertCount) = AssertionCoverageCollector.instrument(
            benchmarkInfo.testMethod,
            assertDistTest
        )
        val (instrumentedTestByteCode, mockInfo, varInfo, assertThrowsExceptions) = injectObjectRegister(
            benchmarkInfo.testMethod,
            assertCoverageTest
        )
        val instrumentedTargetRoot = inputDir.resolve("target").resolve("instrumented-test-classes")
        // Copies the whole compiled test tree first, so that only the single rewritten class file
        // differs between test-classes and instrumented-test-classes.
        inputDir.resolve("target").resolve("test-classes").toNioPath().copyRecursively(
            instrumentedTargetRoot.toNioPath(),
            true
        )
        // Converts the dotted class name into a class-file path, for example "a.b.FooTest" becomes
        // "a/b/FooTest.class" under the instrumented root.
        val testByteCodePath =
            instrumentedTargetRoot.resolve(benchmarkInfo.testClass.replace(".", "/") + ".class")
        fs.sink(testByteCodePath).buffer().use {
            it.write(instrumentedTestByteCode)
        }
        val benchmarkMetadata = TestCaseMetadata(
            benchmarkInfo.testClass,
            benchmarkInfo.testMethod,
            benchmarkInfo.classUnderTest,
            totalExercises,
            assertCount,
            assertEqualsCount,
            mockInfo,
            varInfo,
            assertThrowsExceptions
        )
        fs.sink(inputDir.resolve("metadata.yml")).buffer().use {
            it.writeUtf8(Yaml.default.encodeToString(benchmarkMetadata))
        }
    }

    /**
     * Requires the method to carry a local variable table, because every recorded store is matched
     * to a local variable entry by slot index. Returns the rewritten class bytes, the name-to-type
     * maps for mocks and captured locals, and the assertThrows exception class names.
     */
    private fun injectObjectRegister(
        testMethodName: String,
        bytecode: ByteArray
    ): BenchmarkMetaInfo {
        val testClassNode = bytecode.parseIntoAsmClass()
        val testMethodNode = testClassNode.methods.single { it.name == testMethodName }
        val assertThrowsExceptions = findAssertThrowsExceptions(testMethodNode)
        // Assumes the mock's ASTORE is exactly two instructions after each mock-creation
        // instruction; the cast or the check throws if that layout differs.
        val rootMockCreationAStores = testMethodNode.instructions
            .filter { it.isMockCreation() }
            .map { it.next.next as VarInsnNode }
            .onEach { check(it.opcode == Opcodes.ASTORE) }
        val mockCreations = rootMockCreationAStores
            .associate {
                // Using single means a slot with zero or several local variable entries, such as a
                // slot reused by two scoped variables, throws instead of guessing a name.
                it.`var` to testMethodNode.localVariables.single { v -> v.index == it.`var` }
            }
        // Throws if no mock slot is ever loaded, so every processed test must read at least one
        // created mock.
        val firstMockUse = testMethodNode.instructions.first {
            it is VarInsnNode && it.opcode == Opcodes.ALOAD && mockCreations.containsKey(it.`var`)
        }
        // Captured variables are the reference stores made before the first mock read, excluding
        // the mock slots themselves.
        val capturedVariableAStores = testMethodNode.instructions
            .takeWhile { it != firstMockUse }
            .filterIsInstance<VarInsnNode>()
            .filter { it.opcode == Opcodes.ASTORE }
            .filter { !mockCreations.containsKey(it.`var`) }
        val capturedLocals = capturedVariableAStores
            .associate {
                it.`var` to testMethodNode.localVariables.single { v -> v.index == it.`var` }
            }
            .run {
                // Local slot 0 is always recorded as well
                this + (0 to testMethodNode.localVariables.single { it.index == 0 })
            }

        // The inserted code runs just before the store. The stack goes [obj], then [obj, obj]
        // after DUP, then [obj, obj, name] after LDC. The static call consumes two, leaving [obj]
        // for the original ASTORE.
        rootMockCreationAStores.forEach { varNode ->
            InsnList().apply {
                // Duplicate the value about to be stored
                add(InsnNode(Opcodes.DUP))
                // Push var name
                add(LdcInsnNode(mockCreations.getValue(varNode.`var`).name))
                // Call function
                add(
                    MethodInsnNode(
                        Opcodes.INVOKESTATIC,
                        ExecutorCallback.classDescriptor,
                        "registerMock",
                        "(Ljava/lang/Object;Ljava/lang/String;)V"
                    )
                )
            }.let {
                testMethodNode.instructions.insertBefore(varNode, it)
            }
        }

        // Each captured store is instrumented separately, so a slot written twice before the first
        // mock read reports its value twice.
        capturedVariableAStores.forEach { varNode ->
            InsnList().apply {
                val variable = capturedLocals.getValue(varNode.`var`)
                // Duplicate the value about to be stored
                add(InsnNode(Opcodes.DUP))
                // Push var name
                add(LdcInsnNode(variable.name))
                // Call function
                add(
                    MethodInsnNode(
                        Opcodes.INVOKESTATIC,
                        ExecutorCallback.classDescriptor,
                        "registerVariable",
                        "(Ljava/lang/Object;Ljava/lang/String;)V"
                    )
                )
            }.let {
                testMethodNode.instructions.insertBefore(varNode, it)
            }
        }
        InsnList().apply {
            val setupMethodCall = MethodInsnNode(
                Opcodes.INVOKESTATIC,
                ExecutorCallback.classDescriptor,
                "setupMocks",
                "()V"
            )
            add(setupMethodCall)
        }.let {
            // Every captured-variable store precedes firstMockUse by construction, so their
            // register calls run before setupMocks.
            testMethodNode.instructions.insertBefore(firstMockUse, it)
        }
        // The DUP plus the string constant put two extra values on the stack at the peak of each
        // inserted sequence.
        testMethodNode.maxStack += 2

        // The classpath is every entry in libs plus the benchmark's main and test class output
        // directories, all canonicalized.
        val classPath = (fs.list(inputDir.resolve("libs")) + listOf(
            inputDir.resolve("target").resolve("classes"),
            inputDir.resolve("target").resolve("test-classes")
        ))
            .map { fs.canonicalize(it) }
            .map { it.toNioPath() }
        // Using the system loader's parent keeps the classes from being resolved through this
        // tool's own application classpath.
        val classLoader = FileSystemClassLoader(classPath, ClassLoader.getSystemClassLoader().parent)
        // If two mocks share a name, associate keeps the later one.
        val mockMap = mockCreations.values.associate {
            it.name to getTypeFromDescriptor(it.desc, classLoader)
        }

        val allocationMap = capturedLocals.values.associate {
            it.name to getTypeFromDescriptor(it.desc, classLoader)
        }

        return BenchmarkMetaInfo(
            testClassNode.toByteCode(),
            mockMap,
            allocationMap,
            assertThrowsExceptions
        )
    }

    private fun getTypeFromDescriptor(
        descriptor: String,
        classLoader: ClassLoader
    ): GenericType {
        return toGenericType(Type.getType(descriptor), classLoader)
    }

    /**
     * Non-array descriptors first match a primitive by class name, such as "int". Anything else is
     * loaded through the benchmark class loader. An array such as "[[I" has one '[' stripped per
     * recursion, giving "[I", then "I", and is wrapped by createArrayType once per level on the
     * way back.
     */
    private fun toGenericType(
        thisType: Type,
        classLoader: ClassLoader
    ): GenericType {
        if (!thisType.descriptor.startsWith('[')) {
            return GenericType.primitiveTypes.values.singleOrNull {
                it.rawTypeName == thisType.className
            }
                ?: classLoader.loadClass(thisType.className).let { c ->
                    GenericType.parse(c)
                }
        }
        return toGenericType(Type.getType(thisType.descriptor.substring(1)), classLoader).createArrayType()
    }

    /**
     * For each assertThrows call, walks backward to the nearest class-literal constant, as pushed
     * by an expression like Foo.class, and records its class name. The set removes repeats.
     */
    private fun findAssertThrowsExceptions(node: MethodNode): Set<String> {
        return node.instructions
            .filter { it.isAssertion() && (it as MethodInsnNode).name == "assertThrows" }
            .map {
                findPreviousInsnThat(it) {
                    it is LdcInsnNode && it.cst is Type
                }
            }.filterOption()
            .filterIsInstance<LdcInsnNode>()
            .map {
                ((it.cst) as Type).className
            }.toSet()
    }

    /**
     * Tests the start instruction itself before stepping back, and returns none once it reaches
     * the head of the list without a match.
     */
    private fun findPreviousInsnThat(
        start: AbstractInsnNode,
        predicate: (AbstractInsnNode) -> Boolean
    ): Option<AbstractInsnNode> {
        var current = start
        while (true) {
            if (predicate(current)) {
                return current.some()
            }
            if (current.previous != null) {
                current = current.previous
            } else {
                return none()
            }
        }
    }

    /**
     * equals and hashCode are overridden because the generated data-class versions compare a
     * ByteArray by reference; contentEquals compares the bytes.
     */
    data class BenchmarkMetaInfo(
        val bytecode: ByteArray,
        val mockInfo: Map<String, GenericType>,
        val varInfo: Map<String, GenericType>,
        val assertThrowsExceptions: Set<String>
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as BenchmarkMetaInfo

            if (!bytecode.contentEquals(other.bytecode)) return false
            if (mockInfo != other.mockInfo) return false
            if (varInfo != other.varInfo) return false
            if (assertThrowsExceptions != other.assertThrowsExceptions) return false

            return true
        }

        override fun hashCode(): Int {
            // Starts from contentHashCode so that equal byte contents hash equally, which keeps
            // hashCode consistent with equals.
            var result = bytecode.contentHashCode()
            result = 31 * result + mockInfo.hashCode()
            result = 31 * result + varInfo.hashCode()
            result = 31 * result + assertThrowsExceptions.hashCode()
            return result
        }
    }
}
