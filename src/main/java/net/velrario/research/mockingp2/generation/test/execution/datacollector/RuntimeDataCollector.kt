/*
 * Declares an empty interface that the two collectors above implement.
 */
package net.velrario.research.mockingp2.generation.test.execution.datacollector

interface RuntimeDataCollector
