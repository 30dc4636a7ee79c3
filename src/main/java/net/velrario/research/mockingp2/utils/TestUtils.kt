/*
 * Guesses the source file under test from a test file path and extracts a class name from a path.
 */
package net.velrario.research.mockingp2.utils

fun possibleClassUnderTest(testScriptPath: String): String {
    return Regex("((Test(?<cut>\\w+))|((?<cut2>\\w+)Tests?))\\.java\$")
        .replace(testScriptPath) {
            (it.groups["cut"]?.value ?: it.groups["cut2"]?.value) + ".java"
        }
        .replace("src/test/java/", "src/main/java/")
}

/**
 * For example, src/main/java/a/Foo.java gives Foo.
 */
fun inferClassName(sourceFilePath: String): String =
    sourceFilePath.substringAfterLast('/').substringBefore(".java")
