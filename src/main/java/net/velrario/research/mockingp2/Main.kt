/*
 * Builds the program's command-line entry point: main hands its arguments to the tree that
 * rootCommand builds, and Clikt picks the subcommand named by the first argument and parses the
 * remaining arguments for it. The root command does nothing on its own beyond this dispatch, so
 * all work happens inside the chosen subcommand.
 */
package net.velrario.research.mockingp2

import com.github.ajalt.clikt.core.NoOpCliktCommand
import com.github.ajalt.clikt.core.subcommands

import net.velrario.research.mockingp2.benchmark.ExtractChanges
import net.velrario.research.mockingp2.constraints.InferConstraintsCommand
import net.velrario.research.mockingp2.eval.ParseMutationResult
import net.velrario.research.mockingp2.eval.ParseResultsCommand
import net.velrario.research.mockingp2.eval.RunMutationCommand
import net.velrario.research.mockingp2.eval.TraceDistanceCmd
import net.velrario.research.mockingp2.eval.TraceInstrumentation
import net.velrario.research.mockingp2.generation.cmd.BatchGeneration
import net.velrario.research.mockingp2.generation.cmd.CompileDevTest
import net.velrario.research.mockingp2.generation.cmd.CompileGenerationOutput
import net.velrario.research.mockingp2.generation.cmd.GenerationCommand
import net.velrario.research.mockingp2.generation.cmd.InstrumentBenchmark
import net.velrario.research.mockingp2.generation.cmd.TestExecutorCommand

/**
 * Every job is a subcommand of one root command; child JVMs are started with this main class.
 */
fun main(args: Array<String>) = rootCommand().main(args)

/**
 * Each call builds a new tree with new subcommand instances. A subcommand is reached by its
 * command name, and Clikt reports a usage error for a name that is not among these.
 */
fun rootCommand() = NoOpCliktCommand(name = "mockingp2")
    .subcommands(
        InstrumentBenchmark(),
        GenerationCommand(),
        TestExecutorCommand(),
        BatchGeneration(),
        CompileDevTest(),
        CompileGenerationOutput(),
        RunMutationCommand(),
        ParseMutationResult(),
        ParseResultsCommand(),
        TraceInstrumentation(),
        TraceDistanceCmd(),
        ExtractChanges(),
        InferConstraintsCommand(),
    )
