/*
 * Helpers for inspecting and rewriting Mockito and JUnit test bytecode with ASM's tree API. Class
 * bytes become a ClassNode through parseIntoAsmClass, and toByteCode writes a ClassNode back to
 * bytes. In between, predicates and finders pick out mock creations, assertions and verify calls,
 * and other helpers copy instruction lists and build typed local-variable loads.
 */
package net.velrario.research.mockingp2.utils

import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Label
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.InsnList
import org.objectweb.asm.tree.InsnNode
import org.objectweb.asm.tree.LabelNode
import org.objectweb.asm.tree.LdcInsnNode
import org.objectweb.asm.tree.MethodInsnNode
import org.objectweb.asm.tree.MethodNode
import org.objectweb.asm.tree.TypeInsnNode
import org.objectweb.asm.tree.VarInsnNode

// Matches `(T) Mockito.mock(T.class)` stored into a local variable.
fun AbstractInsnNode.isMockCreation(): Boolean {
  // The CHECKCAST and ASTORE must sit directly after the call with no label or line-number node
  // between, because this uses next rather than nextWorking.
  return (this is MethodInsnNode && opcode == Opcodes.INVOKESTATIC &&
      name == "mock" && owner == "org/mockito/Mockito" &&
      (previousWorking is LdcInsnNode && (previousWorking as LdcInsnNode).cst is Type)
      && (next is TypeInsnNode && next.opcode == Opcodes.CHECKCAST &&
      next.next is VarInsnNode && next.next.opcode == Opcodes.ASTORE))
}

// Neighbouring real instructions, skipping pseudo-nodes such as labels and line numbers.
val AbstractInsnNode.previousWorking: AbstractInsnNode? get() = previous?.takeIf { it.opcode > 0 } ?: previous?.previousWorking

/**
 * Pseudo-nodes have opcode -1, and NOP (opcode 0) is skipped as well; the result is null once the
 * list runs out.
 */
val AbstractInsnNode.nextWorking: AbstractInsnNode? get() = next?.takeIf { it.opcode > 0 } ?: next?.nextWorking

fun ClassNode.toByteCode(flags: Int = 0,
                         classLoader: ClassLoader = this::class.java.classLoader): ByteArray {
  // ClassWriter loads types through this loader when it must compute a common superclass, as with
  // COMPUTE_FRAMES.
  val classWriter = object : ClassWriter(flags) {
    override fun getClassLoader(): ClassLoader {
      return classLoader
    }
  }
  accept(classWriter)
  return classWriter.toByteArray()
}

fun ByteArray.parseIntoAsmClass(): ClassNode {
  val classNode = ClassNode(Opcodes.ASM9)
  val classReader = ClassReader(this)
  // Flags 0 keep debug info and stack map frames in the tree.
  classReader.accept(classNode, 0)
  return classNode
}

fun AbstractInsnNode.isAssertion(): Boolean {
  return this is MethodInsnNode && owner in setOf("org/junit/jupiter/api/Assertions", "org/junit/Assert")
}

fun InsnList.clone(): InsnList {
  // Each label gets a fresh LabelNode, so jumps in the copy target the copy's own labels and not
  // the original's.
  val labelMap = filterIsInstance<LabelNode>().associateWith { LabelNode(Label()) }
  val insns = InsnList()
  for (insn: AbstractInsnNode in this) {
    insns.add(insn.clone(labelMap))
  }
  return insns
}

/**
 * index is a local slot; byte, short and char are read with ILOAD and then narrowed, and any other
 * descriptor falls through to ALOAD.
 */
fun loadInstructions(typeDescriptor: String, index: Int): InsnList {
  val result = InsnList()
  when (typeDescriptor) {
    "I" -> result.add(VarInsnNode(Opcodes.ILOAD, index))
    "B" -> {
      result.add(VarInsnNode(Opcodes.ILOAD, index))
      result.add(InsnNode(Opcodes.I2B))
    }
    "S" -> {
      result.add(VarInsnNode(Opcodes.ILOAD, index))
      result.add(InsnNode(Opcodes.I2S))
    }
    "C" -> {
      result.add(VarInsnNode(Opcodes.ILOAD, index))
      result.add(InsnNode(Opcodes.I2C))
    }
    "J" -> {
      result.add(VarInsnNode(Opcodes.LLOAD, index))
    }
    "F" -> {
      result.add(VarInsnNode(Opcodes.FLOAD, index))
    }
    "D" -> {
      result.add(VarInsnNode(Opcodes.DLOAD, index))
    }
    else -> {
      result.add(VarInsnNode(Opcodes.ALOAD, index))
    }
  }
  return result
}

fun MethodNode.findAllVerifyCalls(): List<MethodInsnNode> {
  val verifyOwners = setOf("org/mockito/Mockito", "org/mockito/InOrder")
  return instructions.filterIsInstance<MethodInsnNode>()
      .filter { it.owner in verifyOwners && it.name == "verify" }
}

fun MethodNode.findAllVerifyInstructions(): List<MethodInsnNode> {
  val verifyOwners = setOf("org/mockito/Mockito", "org/mockito/InOrder")
  val verifies = instructions.filterIsInstance<MethodInsnNode>()
      .filter { it.owner in verifyOwners && it.name == "verify" }.map {
        // verify(...) is followed by a cast to the mock type; the verified call is the next call on that type
        var insn = it.next
        // A ClassCastException is thrown if the node right after verify is not a type instruction.
        val owner = (insn as TypeInsnNode).desc
        while (insn !is MethodInsnNode || insn.owner != owner) {
          insn = insn.next
        }
        return@map insn
      }
  val verifyNoMoreInteraction = instructions.filterIsInstance<MethodInsnNode>()
      .filter { it.owner in verifyOwners && it.name == "verifyNoMoreInteractions" }
  // All verified calls come first, then all verifyNoMoreInteractions calls, so the list is not in
  // program order.
  return verifies + verifyNoMoreInteraction
}
