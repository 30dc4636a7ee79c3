package net.velrario.research.mockingp2.benchmark

import com.github.gumtreediff.tree.Tree

private object MethodDeclarationFilter : (Tree) -> Boolean {
  override fun invoke(tree: Tree): Boolean {
    // Matches by GumTree node type name, so only nodes labelled exactly "MethodDeclaration" pass.
    return tree.type.name == "MethodDeclaration"
  }
}
