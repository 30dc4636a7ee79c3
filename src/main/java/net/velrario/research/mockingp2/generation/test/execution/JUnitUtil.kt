/*
 * Adds a timeout to a test method's ASM node: a JUnit 4 @Test gets a timeout attribute in
 * milliseconds, and a JUnit 5 @Test gets an added @Timeout in whole seconds.
 */
package net.velrario.research.mockingp2.generation.test.execution

import kotlin.time.Duration
import org.objectweb.asm.tree.AnnotationNode
import org.objectweb.asm.tree.MethodNode

fun MethodNode.addTimeout(timeout: Duration) {
	val junit4Annotation = visibleAnnotations.singleOrNull { it.desc == "Lorg/junit/Test;" }
	val junit5Annotation = visibleAnnotations.singleOrNull { it.desc == "Lorg/junit/jupiter/api/Test;" }
	if (junit4Annotation == null && junit5Annotation == null) {
		throw IllegalArgumentException("$this is not a test method")
	}
	junit4Annotation?.let {
		// ASM keeps annotation values as alternating name/value entries, so the appended pair adds
		// one attribute.
		it.values = (it.values ?: ArrayList<Any>()) + listOf("timeout", timeout.inWholeMilliseconds)
	}
	junit5Annotation?.let {
		AnnotationNode("Lorg/junit/jupiter/api/Timeout;").apply {
			values = listOf("value", timeout.inWholeSeconds)
		}.also {
			visibleAnnotations.add(it)
		}
	}
}
