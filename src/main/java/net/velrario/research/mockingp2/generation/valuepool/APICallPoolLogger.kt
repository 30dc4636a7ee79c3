package net.velrario.research.mockingp2.generation.valuepool

/**
 * Empty no-op hook; invoking it has no effect and returns Unit.
 */
internal val APICallPoolLogger: () -> Unit = {}
