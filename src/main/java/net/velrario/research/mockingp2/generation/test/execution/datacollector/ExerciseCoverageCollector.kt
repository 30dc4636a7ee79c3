/*
 * Inserts a report after each instruction between the mock setup and the first check of a test
 * method, then records at run time how far execution got. instrument returns the rewritten bytes
 * with the number of instrumented instructions, and each inserted call passes that instruction's
 * 0-based index to ExecutorCallback.reportExercise.
 */
package net.velrario.research.mockingp2.generation.test.execution.datacollector

import net.velrario.research.mockingp2.generation.test.TestCase
import net.velrario.research.mockingp2.generation.test.execution.callback.ExecutorCallback
import net.velrario.research.mockingp2.utils.findAllVerifyCalls
import net.velrario.research.mockingp2.utils.isAssertion
import net.velrario.research.mockingp2.utils.isMockCreation
import net.velrario.research.mockingp2.utils.parseIntoAsmClass
import net.velrario.research.mockingp2.utils.toByteCode
import org.objectweb.asm.Opcodes
import org.objectweb.asm.tree.JumpInsnNode
import org.objectweb.asm.tree.LdcInsnNode
import org.objectweb.asm.tree.MethodInsnNode
import org.objectweb.asm.tree.InsnList
import kotlin.math.max

class ExerciseCoverageCollector(
	val testClass: String,
	val testCase: TestCase
) : RuntimeDataCollector {
	private var _executedExerciseInsns: Int = 0
	val executedExerciseInsns: Int
		get() = _executedExerciseInsns

	/**
	 * Keeps the highest index plus one, so reports for indices 0 to 3 give 4.
	 */
	fun reportExecuted(index: Int) {
		_executedExerciseInsns = max(_executedExerciseInsns, index + 1)
	}

	companion object {
		fun instrument(testMethod: String, byteCode: ByteArray): Pair<ByteArray, Int> {
			val classNode = byteCode.parseIntoAsmClass()
			val testMethodNode = classNode.methods.single { it.name == testMethod }

			val verifyInsns = testMethodNode.findAllVerifyCalls()

			// last and first throw if the method has no mock creation, or no assertion or verify.
			val lastMockInvocation = testMethodNode.instructions.toList().last { it.isMockCreation() }
			val firstAssertion = testMethodNode.instructions.toList().first { it.isAssertion() || verifyInsns.contains(it) }
			val lastMockIdx = testMethodNode.instructions.indexOf(lastMockInvocation)
			// With the last mock at 5 and the first check at 12, the slice keeps indices 8 to 11;
			// opcode > 0 removes labels, line numbers and frames.
			val firstAssertIdx = testMethodNode.instructions.indexOf(firstAssertion)

			// Real instructions between the last mock creation (plus two following ones) and the first assertion
			val exerciseInstructions = testMethodNode.instructions.toList()
				.drop(lastMockIdx + 1 + 2)
				.take(firstAssertIdx - lastMockIdx - 1 - 2)
				.filter { it.opcode > 0 && it !is JumpInsnNode }

			var insnCounter = 0
			for (insn in exerciseInstructions) {
				val list = InsnList()
				list.add(LdcInsnNode(insnCounter++))
				list.add(MethodInsnNode(
					Opcodes.INVOKESTATIC,
					ExecutorCallback.classDescriptor,
					"reportExercise",
					"(I)V"
				))
				// The report goes after the instruction, so it fires only once that instruction
				// completes.
				testMethodNode.instructions.insert(insn, list)
			}

			testMethodNode.maxStack += 2

			return Pair(classNode.toByteCode(), insnCounter)
		}
	}
}
