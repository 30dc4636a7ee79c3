/*
 * Rewrites compiled bytecode with ASM so that test runs record which instructions execute.
 * Production classes under target/classes are copied to target/traced-classes, with a
 * TraceContainer.report call after each traced instruction carrying an int key. Test classes get a
 * TraceContainer.dump call before each void return of their JUnit test methods, written under
 * traced-<kind> directories. The two entry points share no state: each reads class files with
 * ClassReader and writes them back through toByteCode.
 */
package net.velrario.research.mockingp2.eval.tracing

import java.nio.file.Files
import java.nio.file.Path
import java.util.stream.Collectors
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.extension
import kotlin.io.path.readBytes
import kotlin.io.path.relativeTo
import kotlin.io.path.writeBytes

import net.velrario.research.mockingp2.benchmark.BenchmarkEntry
import net.velrario.research.mockingp2.utils.deleteRecursively
import net.velrario.research.mockingp2.utils.toByteCode
import org.objectweb.asm.ClassReader
import org.objectweb.asm.Opcodes
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.FrameNode
import org.objectweb.asm.tree.InsnList
import org.objectweb.asm.tree.JumpInsnNode
import org.objectweb.asm.tree.LdcInsnNode
import org.objectweb.asm.tree.LookupSwitchInsnNode
import org.objectweb.asm.tree.MethodInsnNode
import org.objectweb.asm.tree.MethodNode
import org.objectweb.asm.tree.TableSwitchInsnNode

private val lock = object {}
/**
 * These instructions leave the method, so a report call inserted after them could never run.
 */
private val excludedOpCodes = setOf(
    Opcodes.RETURN,
    Opcodes.ARETURN,
    Opcodes.IRETURN,
    Opcodes.FRETURN,
    Opcodes.LRETURN,
    Opcodes.DRETURN,
    Opcodes.ATHROW
)

private fun MethodNode.isJunitTest(): Boolean {
    val annotations = this.visibleAnnotations ?: return false
    return annotations.any { it.desc in setOf("Lorg/junit/Test;", "Lorg/junit/jupiter/api/Test;") }
}

/**
 * Handles each of the two test class directories independently, skipping any that was not built.
 */
fun instrumentTestForTraceDump(itemDir: Path, benchmarkItem: BenchmarkEntry) {
    val locations = setOf("dev-test-classes", "gen-test-classes")

    for (classType in locations) {
        val testClassDir = itemDir.resolve("target").resolve(classType)
        if (!testClassDir.exists())
            continue

        val testClassPath = "${benchmarkItem.testClass.replace(".", "/")}.class"
        val testClassFile = testClassDir.resolve(testClassPath)
        val testClassNode = ClassNode().apply { ClassReader(testClassFile.readBytes()).accept(this, 0) }
        val testMethods = testClassNode.methods.filter { it.isJunitTest() }

        for (method in testMethods) {
            // Only plain void RETURN gets a dump, so a test that ends by throwing never dumps. The
            // returns are collected into a list first so the list being walked is not the one
            // being changed.
            val returns = method.instructions.filter { it.opcode == Opcodes.RETURN }
            for (returnInsn in returns) {
                method.instructions.insertBefore(returnInsn, MethodInsnNode(Opcodes.INVOKESTATIC, "TraceContainer", "dump", "()V"))
            }
        }

        // The dumping copy goes to target/traced-<kind>-classes; the compiled test is left as it is
        // for the other jobs (PIT has no TraceContainer).
        val tracedTestClassFile = itemDir.resolve("target").resolve("traced-$classType").resolve(testClassPath)
        tracedTestClassFile.parent.createDirectories()
        tracedTestClassFile.writeBytes(testClassNode.toByteCode())
    }
}

/**
 * The output directory is wiped first so classes left from an earlier run cannot survive into this
 * one.
 */
fun instrumentForTracing(itemDir: Path, benchmarkItem: BenchmarkEntry) {
    val productionClassDir = itemDir.resolve("target").resolve("classes")
    val outputDir = itemDir.resolve("target").resolve("traced-classes")
    outputDir.deleteRecursively()
    outputDir.createDirectories()

    val javaClassFiles = Files.walk(productionClassDir)
        .filter { it.extension == "class" }
        .collect(Collectors.toList())

    for (classFile in javaClassFiles) {
        val classNode = ClassNode().apply { ClassReader(classFile.readBytes()).accept(this, 0) }
        val methodsToInstrument = classNode.methods
            .filter { it.instructions?.size() ?: 0 > 0 }

        for (method in methodsToInstrument)
            method.instrumentMethod(classNode.name)

        val outputClassFile = outputDir.resolve(classFile.relativeTo(productionClassDir))
        outputClassFile.parent.createDirectories()
        outputClassFile.writeBytes(classNode.toByteCode())
    }
}

// Inserts, after each traced instruction, a report call carrying a hash that identifies the instruction.
private fun MethodNode.instrumentMethod(className: String) {
    // Opcode -1 marks labels, line numbers and frames, so the first filter drops these
    // pseudo-instructions; jumps and switches are left unreported.
    val instructionsToTrace = this.instructions
        .filter { it.opcode > 0 }
        .filter { it !is JumpInsnNode }
        .filter { it !is TableSwitchInsnNode }
        .filter { it !is LookupSwitchInsnNode }
        .filter { it !is FrameNode }
        .filter { it.opcode !in excludedOpCodes }

    for (insn in instructionsToTrace) {
        this.instructions.insert(insn, InsnList().apply {
            val methodKey = "${className}_${this@instrumentMethod.name}_${this@instrumentMethod.desc}"
            // The identity hash separates two instructions with the same opcode in the same
            // method, though the final hashCode can still collide.
            val instructionKey = "${methodKey}_${insn.opcode}_${System.identityHashCode(insn)}"
            this.add(LdcInsnNode(instructionKey.hashCode()))
            this.add(MethodInsnNode(Opcodes.INVOKESTATIC, "TraceContainer", "report", "(I)V"))
        })
    }
    // Each report pushes one int that the call consumes at once, so one extra stack slot covers
    // every inserted pair.
    this.maxStack++
}
