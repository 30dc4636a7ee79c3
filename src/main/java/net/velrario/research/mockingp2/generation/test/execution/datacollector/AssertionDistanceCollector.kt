/*
 * Rewrites a compiled test method so that, just before each assertEquals call, the two compared
 * values are copied and passed with an assertion id to ExecutorCallback.reportDistance, and stores
 * the distances reported back at run time. instrument picks the method and hands it to
 * addAssertionDistanceCollectors. That method walks the instructions and asks
 * generateInstrumentation to map each call descriptor to a value type and the arguments sitting
 * above the compared pair. reportingInstructions then builds the inserted code, and the extra
 * stack and locals it needs are added to the method's limits before the class is serialized again.
 */
package net.velrario.research.mockingp2.generation.test.execution.datacollector

import net.velrario.research.mockingp2.generation.test.TestCase
import net.velrario.research.mockingp2.generation.test.execution.callback.ExecutorCallback
import net.velrario.research.mockingp2.utils.findAllVerifyInstructions
import net.velrario.research.mockingp2.utils.isAssertion
import net.velrario.research.mockingp2.utils.loadInstructions
import net.velrario.research.mockingp2.utils.parseIntoAsmClass
import net.velrario.research.mockingp2.utils.toByteCode
import org.objectweb.asm.Opcodes
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.InsnList
import org.objectweb.asm.tree.InsnNode
import org.objectweb.asm.tree.LdcInsnNode
import org.objectweb.asm.tree.MethodInsnNode
import org.objectweb.asm.tree.MethodNode
import org.objectweb.asm.tree.VarInsnNode
import kotlin.math.max

class AssertionDistanceCollector(
	val testClass: String,
	val testCase: TestCase
) : RuntimeDataCollector {
	/**
	 * Keyed by assertion id; a later report for the same id replaces the earlier one, and
	 * distances returns this same map rather than a copy.
	 */
	private val _distances: MutableMap<Int, Double> = mutableMapOf()
	val distances: Map<Int, Double>
		get() = _distances

	companion object {
		/**
		 * single throws unless exactly one method has that name. Returns the rewritten class bytes
		 * and the number of assertEquals calls found.
		 */
		fun instrument(testMethod: String, byteCode: ByteArray): Pair<ByteArray, Int> {
			val classNode = byteCode.parseIntoAsmClass()
			val testMethodNode = classNode.methods.single { it.name == testMethod }

			val assertEqualsCount = addAssertionDistanceCollectors(testMethodNode)
			return Pair(
				classNode.toByteCode(),
				assertEqualsCount
			 )
		}

		private fun addAssertionDistanceCollectors(testMethodNode: MethodNode): Int {

			var assertEqualsCount = 0

			// Assertions and verify instructions are counted alike, so an assertEquals gets its
			// 1-based position among all checks as its id; a verify followed by an assertEquals
			// gives the assertEquals id 2.
			var assertCounter = 0

			var maxStackInc = 0
			var maxLocalInc = 0

			val verifyInsns = testMethodNode.findAllVerifyInstructions()

			// toList takes a snapshot, so the inserted reporting nodes are not visited again.
			for (insn in testMethodNode.instructions.toList()) {
				if (insn.isAssertion() || verifyInsns.contains(insn)) {
					assertCounter += 1
				}

				if (insn.isAssertEquals()) {
					insn as MethodInsnNode
					val assertionDescriptor = insn.desc

					// The unchanged maxLocals is passed every time, so every site uses the same
					// temporary slots, which are reloaded before the assertion itself runs.
					val (reportingInstructions, incs) = generateInstrumentation(
						assertionDescriptor,
						testMethodNode.maxLocals,
						assertCounter
					)

					val (stackInc, localInc) = incs
					maxStackInc = max(maxStackInc, stackInc)
					maxLocalInc = max(maxLocalInc, localInc)

					testMethodNode.instructions.insertBefore(insn, reportingInstructions)
					// Counted even when the descriptor has no case in generateInstrumentation and
					// an empty list was inserted.
					assertEqualsCount += 1
				}
			}

			// The extra 1 is for the int id that LDC pushes on top of the copies; only the largest
			// per-site need is added because each site's temporaries are gone before the next
			// begins.
			testMethodNode.maxStack += maxStackInc + 1
			testMethodNode.maxLocals += maxLocalInc

			return assertEqualsCount
		}

		/**
		 * skipStackTop lists, bottom to top, the one-letter types of arguments pushed after the
		 * compared pair, with L for any reference. Returns the code plus the stack slots and
		 * locals it adds.
		 */
		private fun reportingInstructions(
			typeDescriptor: String,
			skipStackTop: String,
			currentMaxLocals: Int,
			assertionId: Int
		): Pair<InsnList, Pair<Int, Int>> {
			var stackIncrement = 0
			var localIncrement = 0

			val list = InsnList()
			require(setOf("B", "C", "D", "F", "I", "J", "Ljava/lang/Object;", "S").contains(typeDescriptor))

			// Move the extra arguments above the compared values into temporary locals
			var tempLocal = currentMaxLocals
			// The top of the stack is stored first, hence the reversal; with skipStackTop "DL" and
			// maxLocals m, the String goes to m and the double to m+1, leaving tempLocal at m+3.
			for (t in skipStackTop.reversed()) {
				list.add(storeInstruction(t.toString(), tempLocal))
				tempLocal += if ("DJ".contains(t)) 2 else 1
			}

			// Starting from a b at two slots each, the six steps give b a b, then b a, a b a, a a
			// b a, a a b, and a b a b, so the pair is copied in order.
			if ("DJ".contains(typeDescriptor)) {
				// Duplicate both wide operands
				list.add(InsnNode(Opcodes.DUP2_X2))
				list.add(InsnNode(Opcodes.POP2))
				list.add(InsnNode(Opcodes.DUP2_X2))
				list.add(InsnNode(Opcodes.DUP2_X2))
				list.add(InsnNode(Opcodes.POP2))
				list.add(InsnNode(Opcodes.DUP2_X2))
				stackIncrement = 4
			} else {
				list.add(InsnNode(Opcodes.DUP2))
				stackIncrement = 2
			}

			localIncrement = tempLocal - currentMaxLocals

			// reportDistance consumes the copied pair and the id; byte, short and char values
			// already sit on the operand stack as ints.
			list.add(LdcInsnNode(assertionId))
			list.add(
				MethodInsnNode(
					Opcodes.INVOKESTATIC,
					ExecutorCallback.classDescriptor,
					"reportDistance",
					"($typeDescriptor${typeDescriptor}I)V",
					false
				)
			)

			// Restore the extra arguments onto the stack
			for (t in skipStackTop) {
				// Walks the types forward, undoing the offsets, so in the example above the double
				// reloads from m+1 and the String from m.
				tempLocal -= if ("DJ".contains(t)) 2 else 1
				list.add(loadInstructions(t.toString(), tempLocal))
			}

			return Pair(list, Pair(stackIncrement, localIncrement))
		}

		/**
		 * A message String placed before the pair lies below it on the stack and needs no moving;
		 * unlisted descriptors get an empty list and no growth.
		 */
		private fun generateInstrumentation(
			assertionDescriptor: String?,
			maxLocals: Int,
			assertCounter: Int
		): Pair<InsnList, Pair<Int, Int>> {
			return when (assertionDescriptor) {
				"(BB)V" -> reportingInstructions("B", "", maxLocals, assertCounter)
				"(DD)V" -> reportingInstructions("D", "", maxLocals, assertCounter)
				"(FF)V" -> reportingInstructions("F", "", maxLocals, assertCounter)
				"(II)V" -> reportingInstructions("I", "", maxLocals, assertCounter)
				"(JJ)V" -> reportingInstructions("J", "", maxLocals, assertCounter)
				"(SS)V" -> reportingInstructions("S", "", maxLocals, assertCounter)
				"(CC)V" -> reportingInstructions("C", "", maxLocals, assertCounter)

				"(DDD)V" -> reportingInstructions("D", "D", maxLocals, assertCounter)
				"(FFF)V" -> reportingInstructions("F", "F", maxLocals, assertCounter)
				"(Ljava/lang/Object;Ljava/lang/Object;)V" -> reportingInstructions("Ljava/lang/Object;", "", maxLocals, assertCounter)

				"(BBLjava/lang/String;)V" -> reportingInstructions("B", "L", maxLocals, assertCounter)
				"(DDLjava/lang/String;)V" -> reportingInstructions("D", "L", maxLocals, assertCounter)
				"(DDDLjava/lang/String;)V" -> reportingInstructions("D", "DL", maxLocals, assertCounter)
				"(FFLjava/lang/String;)V" -> reportingInstructions("F", "L", maxLocals, assertCounter)
				"(FFFLjava/lang/String;)V" -> reportingInstructions("F", "FL", maxLocals, assertCounter)
				"(IILjava/lang/String;)V" -> reportingInstructions("I", "L", maxLocals, assertCounter)
				"(JJLjava/lang/String;)V" -> reportingInstructions("J", "L", maxLocals, assertCounter)
				"(SSLjava/lang/String;)V" -> reportingInstructions("S", "L", maxLocals, assertCounter)
				"(CCLjava/lang/String;)V" -> reportingInstructions("C", "L", maxLocals, assertCounter)

				"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;)V" -> reportingInstructions("Ljava/lang/Object;", "L", maxLocals, assertCounter)

				"(Ljava/lang/String;DD)V" -> reportingInstructions("D", "", maxLocals, assertCounter)
				"(Ljava/lang/String;FF)V" -> reportingInstructions("F", "", maxLocals, assertCounter)
				"(Ljava/lang/String;DDD)V" -> reportingInstructions("D", "D", maxLocals, assertCounter)
				"(Ljava/lang/String;FFF)V" -> reportingInstructions("F", "F", maxLocals, assertCounter)
				"(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/Object;)V" -> reportingInstructions("Ljava/lang/Object;", "", maxLocals, assertCounter)
				"(Ljava/lang/String;JJ)V" -> reportingInstructions("J", "", maxLocals, assertCounter)

				"(IILjava/util/function/Supplier;)V" -> reportingInstructions("I", "L", maxLocals, assertCounter)
				"(BBLjava/util/function/Supplier;)V" -> reportingInstructions("B", "L", maxLocals, assertCounter)
				"(DDLjava/util/function/Supplier;)V" -> reportingInstructions("D", "L", maxLocals, assertCounter)
				"(DDDLjava/util/function/Supplier;)V" -> reportingInstructions("D", "DL", maxLocals, assertCounter)
				"(FFLjava/util/function/Supplier;)V" -> reportingInstructions("F", "L", maxLocals, assertCounter)
				"(FFFLjava/util/function/Supplier;)V" -> reportingInstructions("F", "FL", maxLocals, assertCounter)
				"(CCLjava/util/function/Supplier;)V" -> reportingInstructions("C", "L", maxLocals, assertCounter)
				"(JJLjava/util/function/Supplier;)V" -> reportingInstructions("J", "L", maxLocals, assertCounter)
				"(SSLjava/util/function/Supplier;)V" -> reportingInstructions("S", "L", maxLocals, assertCounter)
				"(Ljava/lang/Object;Ljava/lang/Object;Ljava/util/function/Supplier;)V" -> reportingInstructions("Ljava/lang/Object;", "L", maxLocals, assertCounter)

				else -> Pair(InsnList(), Pair(0, 0))
			}
		}

		/**
		 * byte, short and char share ISTORE because they are ints on the operand stack.
		 */
		private fun storeInstruction(typeDescriptor: String, index: Int): VarInsnNode = when (typeDescriptor) {
			"I" -> VarInsnNode(Opcodes.ISTORE, index)
			"S" -> VarInsnNode(Opcodes.ISTORE, index)
			"B" -> VarInsnNode(Opcodes.ISTORE, index)
			"C" -> VarInsnNode(Opcodes.ISTORE, index)
			"F" -> VarInsnNode(Opcodes.FSTORE, index)
			"J" -> VarInsnNode(Opcodes.LSTORE, index)
			"D" -> VarInsnNode(Opcodes.DSTORE, index)
			"L", "Ljava/lang/Object;" -> VarInsnNode(Opcodes.ASTORE, index)
			else -> throw IllegalStateException("Oops")
		}

		/**
		 * The cast requires isAssertion to hold only for method call nodes.
		 */
		private fun AbstractInsnNode.isAssertEquals(): Boolean {
			return when {
				this.isAssertion() -> this.let { it as MethodInsnNode }.name == "assertEquals"
				else -> false
			}
		}
	}

	/**
	 * Called at run time; a repeated id, as in a loop, keeps only the last distance.
	 */
	fun addDistance(assertionId: Int, distance: Double) {
		_distances[assertionId] = distance
	}
}
