/*
 * Common type for rules, each rendering its own text through toString.
 */
package net.velrario.research.mockingp2.constraints

interface ValueConstraintRule
