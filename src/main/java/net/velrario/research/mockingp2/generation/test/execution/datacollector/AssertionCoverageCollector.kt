/*
 * Rewrites one test method's bytecode so that each assertion or verify call reports a running
 * number after it completes, and records at runtime which numbers were reported. instrument parses
 * the class, lets wrapAssertions wrap each matching call in its own try/catch, and rebuilds the
 * bytes. The catch handler drops any Throwable, so a failing check does not stop the test and
 * simply never reports. The instance side keeps the reported numbers in a set.
 */
package net.velrario.research.mockingp2.generation.test.execution.datacollector

import net.velrario.research.mockingp2.generation.test.TestCase
import net.velrario.research.mockingp2.generation.test.execution.callback.ExecutorCallback
import net.velrario.research.mockingp2.utils.findAllVerifyInstructions
import net.velrario.research.mockingp2.utils.isAssertion
import net.velrario.research.mockingp2.utils.nextWorking
import net.velrario.research.mockingp2.utils.parseIntoAsmClass
import net.velrario.research.mockingp2.utils.toByteCode
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.FrameNode
import org.objectweb.asm.tree.InsnList
import org.objectweb.asm.tree.InsnNode
import org.objectweb.asm.tree.JumpInsnNode
import org.objectweb.asm.tree.LabelNode
import org.objectweb.asm.tree.LdcInsnNode
import org.objectweb.asm.tree.MethodInsnNode
import org.objectweb.asm.tree.MethodNode
import org.objectweb.asm.tree.TryCatchBlockNode
import org.objectweb.asm.tree.TypeInsnNode
import org.objectweb.asm.tree.VarInsnNode

class AssertionCoverageCollector(val testClass: String, val testCase: TestCase) : RuntimeDataCollector {
    companion object {
        fun instrument(testMethod: String, byteCode: ByteArray) : Pair<ByteArray, Int> {
            val classNode = byteCode.parseIntoAsmClass()
            // single throws if no method, or more than one overload, has this name.
            val testMethodNode = classNode.methods.single { it.name == testMethod }
            val assertionCount = wrapAssertions(testMethodNode)
            // Frames must be recomputed because the added handlers and jumps change the method's
            // control flow.
            return classNode.toByteCode(ClassWriter.COMPUTE_FRAMES) to assertionCount
        }

        private fun wrapAssertions(methodNode: MethodNode): Int {
            var assertionCount = 0
            val expType = Type.getType(Throwable::class.java).internalName

            val verifyInsns = methodNode.findAllVerifyInstructions()

            // A snapshot list is walked, so instructions inserted during the loop are never
            // visited themselves.
            methodNode.instructions.toList().forEach { node ->
                if (!node.isAssertion() && !verifyInsns.contains(node)) // Not assertions
                    return@forEach
                // A matched node that is not a method call fails here with ClassCastException.
                node as MethodInsnNode
                // Incremented before use, so numbers start at 1: the third matched call reports 3.
                assertionCount++

                val startLabel = LabelNode()
                val endLabel = LabelNode()
                val handlerLabel = LabelNode()
                val continueLabel = LabelNode()

                // Initialise the local that receives the assertThrows result
                val retLocal = assertThrowLocal(node)
                // Storing null first means the local is assigned on every path, including the
                // handler path that skips the later ASTORE.
                if (retLocal != null) {
                    val retInsn = InsnList().apply {
                        add(InsnNode(Opcodes.ACONST_NULL))
                        add(VarInsnNode(Opcodes.ASTORE, retLocal))
                    }
                    methodNode.instructions.insertBefore(node, retInsn)
                    methodNode.maxStack++
                }

                // The protected range opens before the call, so a throw from the call lands in the
                // handler.
                methodNode.instructions.insertBefore(node, startLabel)

                // Insert callback
                val insertionPosition = if (retLocal != null) { // assertThrows
                    // Skip the CHECKCAST and ASTORE that follow the call
                    node.nextWorking!!.nextWorking!!
                } else if ((node as MethodInsnNode).desc.endsWith("V")) { // void call: insert right after it
                    // A void call leaves nothing on the stack, so the report can follow it
                    // directly.
                    node as AbstractInsnNode
                } else {
                    // The report goes after the single next instruction, which takes the call's
                    // return value off the stack.
                    node.nextWorking!! // skip the instruction consuming the return value
                }
                val callbackInsn = InsnList().apply {
                    add(LdcInsnNode(assertionCount))
                    add(
                        MethodInsnNode(
                            Opcodes.INVOKESTATIC,
                            ExecutorCallback.classDescriptor,
                            "reportAssertion",
                            "(I)V"
                        )
                    )
                    // The range closes after the report, so a throw from the report call is also
                    // caught.
                    add(endLabel)
                    add(JumpInsnNode(Opcodes.GOTO, continueLabel))
                    add(handlerLabel)
                    // On entry to the handler the stack holds only the caught Throwable, which POP
                    // discards.
                    add(FrameNode(Opcodes.F_SAME1, 0, null, 1, arrayOf(expType)))
                    add(InsnNode(Opcodes.POP))
                    add(continueLabel)
                    // Both paths meet here with the same locals and an empty stack.
                    add(FrameNode(Opcodes.F_SAME, 0, null, 0, null))
                }
                methodNode.instructions.insert(insertionPosition, callbackInsn)

                // Add tcbn
                methodNode.tryCatchBlocks.add(
                    TryCatchBlockNode(
                        startLabel,
                        endLabel,
                        handlerLabel,
                        expType
                    )
                )
            }
            // This equals the highest number any wrapped call can report.
            return assertionCount
        }

        private fun isAssertThrows(node: AbstractInsnNode): Boolean {
            return node.isAssertion() && (node as MethodInsnNode).name == "assertThrows"
        }

        /**
         * Matches only when CHECKCAST and ASTORE are the raw next two nodes, so a label or
         * line-number node between them gives null.
         */
        private fun assertThrowLocal(node: AbstractInsnNode): Int? {
            val castInsn = node.next
            val storeInsn = castInsn?.next
            if (isAssertThrows(node) && castInsn is TypeInsnNode && castInsn.opcode == Opcodes.CHECKCAST &&
              storeInsn is VarInsnNode && storeInsn.opcode == Opcodes.ASTORE) {
                return storeInsn.`var`
            }
            return null
        }
    }

    /**
     * Being a set, an assertion that runs several times is recorded once.
     */
    private val _executedAssertions = mutableSetOf<Int>()

    /**
     * A read-only view of the same set, so it reflects later reports.
     */
    val executedAssertions: Set<Int> = _executedAssertions

    fun reportAssertion(assertionId: Int) {
        _executedAssertions.add(assertionId)
    }
}
