/*
 * Finds bean-validation constraints on fields in compiled classes and logs each one. run walks the
 * class directory, and extractConstraints parses each .class file with ASM.
 * FieldNode.extractConstraints then maps each field annotation to a ValueConstraint through
 * extractConstraintOrNull.
 */
package net.velrario.research.mockingp2.constraints

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.required
import com.github.ajalt.clikt.parameters.types.path
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.extension
import kotlin.io.path.walk
import mu.KotlinLogging
import net.velrario.research.mockingp2.utils.parseIntoAsmClass
import org.objectweb.asm.tree.AnnotationNode
import org.objectweb.asm.tree.FieldNode

class InferConstraintsCommand : CliktCommand(name = "infer-constraints") {
    private val logger = KotlinLogging.logger {}

    /**
     * Must be an existing directory; a plain file path is rejected.
     */
    private val classPath by option("--class-path")
        .path(mustExist = true, canBeFile = false, canBeDir = true)
        .required()

    @OptIn(ExperimentalPathApi::class)
    override fun run() {
        // Walks recursively and lazily, so files are read only as constraints are consumed.
        val classFiles = classPath.walk()
            .filter { it.extension == "class" }

        val constraints = classFiles.flatMap { extractConstraints(it) }

        // Prints one line per constraint in the form ValueConstraint.toString builds.
        constraints.forEach { logger.info { it.toString() } }
    }

    fun extractConstraints(classFile: Path): List<ValueConstraint> {
        val bs = Files.readAllBytes(classFile)
        val classNode = bs.parseIntoAsmClass()

        // classNode.name is the internal name with slashes, such as "a/b/C", and it appears that
        // way in the output.
        return classNode.fields.flatMap { it.extractConstraints(classNode.name) }
    }
}

private fun FieldNode.extractConstraints(className: String): List<ValueConstraint> {
    // Annotations without runtime visibility are not examined; a field with none contributes an
    // empty list.
    return visibleAnnotations.orEmpty().mapNotNull { extractConstraintOrNull(it, className, this.name) }
}

private fun extractConstraintOrNull(annotation: AnnotationNode, className: String, fieldName: String): ValueConstraint? {
    return when (annotation.desc) {
        "Ljavax/validation/constraints/NotNull;" -> ValueConstraint(className, fieldName, NotNullRule)
        "Ljavax/validation/constraints/Max;" -> ValueConstraint(
            className,
            fieldName,
            RangeConstraintRule(null, annotation.valueDict["value"] as Long * 1.0)
        )
        "Ljavax/validation/constraints/Min;" -> ValueConstraint(
            className,
            fieldName,
            RangeConstraintRule(annotation.valueDict["value"] as Long * 1.0, null)
        )
        "Ljavax/validation/constraints/Size;" -> ValueConstraint(
            className,
            fieldName,
            // Without min the length starts at 0; without max it is unbounded, e.g. ".{2,}".
            PatternRule(".{" + (annotation.valueDict["min"] ?: 0) + "," + (annotation.valueDict["max"] ?: "") + "}")
        )
        else -> null
    }
}

// Annotation values are stored as alternating name/value entries; an annotation given no values
// has a null list.
val AnnotationNode.valueDict: Map<Any, Any>
    get() = values.orEmpty().windowed(2, 2, false).associate { it[0] to it[1] }
