package net.velrario.research.mockingp2.benchmark

import org.eclipse.jgit.treewalk.TreeWalk

private class NextPathString(
  private val treeWalk: TreeWalk,
) : () -> String? {
  /**
   * Advances the walk once per call; returns null once no entries remain.
   */
  override fun invoke(): String? = (if (treeWalk.next()) treeWalk else null)?.pathString
}
