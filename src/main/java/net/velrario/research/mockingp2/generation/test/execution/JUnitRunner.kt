package net.velrario.research.mockingp2.generation.test.execution

import java.util.concurrent.TimeoutException
import kotlin.concurrent.thread
import mu.KotlinLogging
import net.velrario.research.mockingp2.generation.GenerationConfig
import org.junit.jupiter.engine.JupiterTestEngine
import org.junit.platform.launcher.core.LauncherConfig
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder
import org.junit.platform.launcher.core.LauncherFactory
import org.junit.platform.launcher.listeners.SummaryGeneratingListener
import org.junit.platform.engine.discovery.DiscoverySelectors
import org.junit.vintage.engine.VintageTestEngine

/**
 * Runs a single test method in isolation through the JUnit Platform launcher, accepting both JUnit
 * 5 and JUnit 4 tests.
 */
class JUnitRunner {

	private val logger = KotlinLogging.logger {  }

	/**
	 * Returns null when the test passes, otherwise the failure's exception, a TimeoutException, or
	 * whatever was thrown while launching.
	 */
	fun runTestCase(testClass: Class<*>, testMethodName: String): Throwable? {
		// Only a parameterless method declared directly on testClass is found; anything else
		// throws NoSuchMethodException.
		val testMethod = testClass.getDeclaredMethod(testMethodName)

		val request = with(LauncherDiscoveryRequestBuilder.request()) {
			selectors(DiscoverySelectors.selectMethod(testClass, testMethod))
			build()
		}
		val launcher = createTestLauncher()

		val summaryListener = SummaryGeneratingListener().also {
			launcher.registerTestExecutionListeners(it)
		}

		val plan = launcher.discover(request)
		// An empty plan means neither engine recognised the method as a test.
		check(plan.containsTests())

		try {
			// Run the test on a separate thread so that it can be abandoned after the configured timeout
			val execThread = thread(contextClassLoader = testClass.classLoader, name = "Test Executor") {
				launcher.execute(plan)
			}
			execThread.join(GenerationConfig.testTimeout.inWholeMilliseconds)
			if (execThread.isAlive) {
				// Interrupting does not force the thread to stop; a test that ignores interrupts
				// keeps running in the background.
				execThread.interrupt()
				return TimeoutException("Test timed out")
			}
		} catch(t: Throwable) {
			logger.warn("Error occurred during test execution: ${t::class.java.name}.")
			return t
		}

		return summaryListener.summary.let {
			// Exactly one success counts as a pass; otherwise the first recorded failure is used.
			// A test can also end with neither: an engine whose listener breaks while reporting
			// (as on a thrown mock of a Throwable) drops the result, which counts as a failure too.
			if (it.testsSucceededCount == 1L)
				null
			else
				(it.failures.firstOrNull()?.exception
					?: IllegalStateException("Test ended without a result (${it.testsStartedCount} started)")).also {
					logger.debug { "Test failure: $it" }
				}
		}
	}

	private fun createTestLauncher() = LauncherConfig.builder().run {
		// Auto-registration is off so only the two engines below are used, whatever engines are on
		// the classpath.
		enableTestEngineAutoRegistration(false)
		addTestEngines(JupiterTestEngine(), VintageTestEngine())
		build()
	}.let {
		LauncherFactory.create(it)
	}
}
