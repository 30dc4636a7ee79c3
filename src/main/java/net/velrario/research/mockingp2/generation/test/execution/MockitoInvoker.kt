/*
 * Drives Mockito purely through reflection, using classes loaded from the given class loader, so
 * the calling code never links against Mockito at compile time. Each Mockito class and Method is
 * looked up lazily on first use and then cached, so a missing class or method only throws when
 * that member is first touched. The wrappers create mocks, stub through a Stubber built by
 * doAnswer and when, register argument matchers, read back recorded invocations as
 * MockInvocationInfo, and reset Mockito's per-thread mocking progress.
 */
package net.velrario.research.mockingp2.generation.test.execution

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy

import net.velrario.research.mockingp2.generation.createArrayType

class MockitoInvoker(val classLoader: ClassLoader) {
    /**
     * Serves as the parameter type when looking up mockingDetails, when and eq(Object).
     */
    private val objectClass by lazy { classLoader.loadClass("java.lang.Object") }
    private val mockitoClass by lazy { classLoader.loadClass("org.mockito.Mockito") }

    // static <T> T mock(Class<T> classToMock)
    val mockMethod by lazy {
        mockitoClass.getMethod("mock", classLoader.loadClass("java.lang.Class"))
    }


    // static void clearInvocations(Object... mocks)
    val clearInvocationsMethod by lazy {
        // Mockito declares clearInvocations with varargs, which reflection sees as one Object[]
        // parameter, so the lookup needs the array type built from objectClass.
        mockitoClass.getMethod("clearInvocations", createArrayType(objectClass))
    }

    // static MockingDetails mockingDetails(Object toInspect)
    val mockingDetailsMethod by lazy {
        mockitoClass.getMethod("mockingDetails", objectClass)
    }

    // interface MockingDetails {
    //    Collection<Invocation> getInvocations();
    // }
    private val mockingDetailsClass by lazy {
        classLoader.loadClass("org.mockito.MockingDetails")
    }
    val mockingDetailsGetInvocationsMethod by lazy {
        mockingDetailsClass.getMethod("getInvocations")
    }

    // interface Invocation {
    //    Method getMethod();
    //    Object[] getArguments();
    // }
    private val invocationInterface by lazy {
        classLoader.loadClass("org.mockito.invocation.Invocation")
    }
    val invocationGetMethodMethod by lazy {
        invocationInterface.getMethod("getMethod")
    }
    val invocationGetArgumentsMethod by lazy {
        invocationInterface.getMethod("getArguments")
    }

    // interface Answer<T> {
    //     T answer(InvocationOnMock invocation)
    // }
    val answerInterface by lazy {
        classLoader.loadClass("org.mockito.stubbing.Answer")
    }

    // static <T> Stubber	doAnswer(Answer<T> answer)
    val staticDoAnswerMethod by lazy {
        mockitoClass.getMethod("doAnswer", answerInterface)
    }
    // non-static doAnswer(Answer<T> answer), looked up on Stubber
    private val stubberInterface by lazy {
        classLoader.loadClass("org.mockito.stubbing.Stubber")
    }
    val doAnswerMethod by lazy {
        stubberInterface.getMethod("doAnswer", answerInterface)
    }
    // non-static when(Object mock), looked up on Stubber
    val whenMethod by lazy {
        stubberInterface.getMethod("when", objectClass)
    }
    private val argumentMatchersClass by lazy {
        classLoader.loadClass("org.mockito.ArgumentMatchers")
    }
    // primitive matchers
    val anyBooleanMethod by lazy { argumentMatchersClass.getMethod("anyBoolean") }
    val anyByteMethod by lazy { argumentMatchersClass.getMethod("anyByte") }
    val anyCharMethod by lazy { argumentMatchersClass.getMethod("anyChar") }
    val anyShortMethod by lazy { argumentMatchersClass.getMethod("anyShort") }
    val anyIntMethod by lazy { argumentMatchersClass.getMethod("anyInt") }
    val anyLongMethod by lazy { argumentMatchersClass.getMethod("anyLong") }
    val anyFloatMethod by lazy { argumentMatchersClass.getMethod("anyFloat") }
    val anyDoubleMethod by lazy { argumentMatchersClass.getMethod("anyDouble") }
    // non-primitive matchers
    val anyMethod by lazy { argumentMatchersClass.getMethod("any") }
    // primitive matchers
    val eqBooleanMethod by lazy { argumentMatchersClass.getMethod("eq", anyBooleanMethod.returnType) }
    val eqByteMethod by lazy { argumentMatchersClass.getMethod("eq", anyByteMethod.returnType) }
    val eqCharMethod by lazy { argumentMatchersClass.getMethod("eq", anyCharMethod.returnType) }
    val eqShortMethod by lazy { argumentMatchersClass.getMethod("eq", anyShortMethod.returnType) }
    val eqIntMethod by lazy { argumentMatchersClass.getMethod("eq", anyIntMethod.returnType) }
    val eqLongMethod by lazy { argumentMatchersClass.getMethod("eq", anyLongMethod.returnType) }
    val eqFloatMethod by lazy { argumentMatchersClass.getMethod("eq", anyFloatMethod.returnType) }
    val eqDoubleMethod by lazy { argumentMatchersClass.getMethod("eq", anyDoubleMethod.returnType) }

    // non-primitive matchers
    val eqMethod by lazy { argumentMatchersClass.getMethod("eq", objectClass) }

    // ThreadSafeMockingProgress.mockingProgress().reset()
    private val threadSafeMockingProgressClass by lazy {
        // Uses Mockito internals to reach the thread-local progress holding pending matchers and
        // unfinished stubbing.
        classLoader.loadClass("org.mockito.internal.progress.ThreadSafeMockingProgress")
    }
    private val mockingProgressInterface by lazy {
        classLoader.loadClass("org.mockito.internal.progress.MockingProgress")
    }
    val mockingProgressMethod by lazy {
        threadSafeMockingProgressClass.getMethod("mockingProgress")
    }
    val mockingProgressResetMethod by lazy {
        mockingProgressInterface.getMethod("reset")
    }

    /**
     * Because T is reified, the cast is checked at each call site, so a T the mock cannot be
     * assigned to fails there with ClassCastException.
     */
    inline fun <reified T> mock(jvmClass: Class<*>): T {
        return mockMethod.invoke(null, jvmClass) as T
    }

    inline fun clearInvocations(mockObject: () -> Any?) {
        // Method.invoke is itself varargs, so the inner array is the single Object[] argument and
        // the spread keeps Kotlin from passing its elements separately; a mock m becomes
        // clearInvocations(new Object[]{m}).
        clearInvocationsMethod.invoke(null, *arrayOf(arrayOf(mockObject())))
    }

    inline fun getMockInvocations(mockObject: () -> Any?): List<MockInvocationInfo> {
        // Mockito.mockingDetails(mockObject)
        val mockingDetails = mockingDetailsMethod.invoke(null, mockObject())
        // mockingDetails.getInvocations()
        val invocations = mockingDetailsGetInvocationsMethod.invoke(mockingDetails) as Collection<Any>
        // Each recorded Mockito Invocation becomes a MockInvocationInfo with the called Method and
        // its argument array, in the order getInvocations returns them.
        return invocations.map {
            // Invocation.getMethod()
            val method = invocationGetMethodMethod.invoke(it) as Method
            // Invocation.getArguments()
            val arguments = invocationGetArgumentsMethod.invoke(it) as Array<Any?>
            MockInvocationInfo(method, arguments)
        }
    }

    inline fun staticDoAnswer(noinline answer: (Any?) -> Any?): Any {
        // The proxy implements Answer from the target loader, and the handler ignores which method
        // was called, passing the first argument to the lambda; for Answer.answer, that argument
        // is the InvocationOnMock.
        val proxy = Proxy.newProxyInstance(
            classLoader,
            arrayOf(answerInterface),
        ) { _, _, args -> answer(args.first()) }
        // The cast checks that the proxy is an Answer of this loader before Mockito receives it;
        // the result is a Stubber to pass to doAnswer or whenOnStubber.
        return staticDoAnswerMethod.invoke(null, answerInterface.cast(proxy))
    }

    /**
     * Chains another answer onto an existing Stubber, so consecutive calls on the stubbed method
     * get consecutive answers.
     */
    inline fun doAnswer(stubber: Any, noinline answer: (Any?) -> Any?): Any {
        val proxy = Proxy.newProxyInstance(
            classLoader,
            arrayOf(answerInterface),
        ) { _, _, args -> answer(args.first()) }
        return doAnswerMethod.invoke(stubber, answerInterface.cast(proxy))
    }

    /**
     * Returns the mock typed as Object; calling the method to stub on that result, after its
     * matchers are registered, completes the stubbing.
     */
    fun whenOnStubber(stubber: Any, mockObject: Any): Any {
        return whenMethod.invoke(stubber, mockObject)
    }

    /**
     * The matcher's return value is discarded; its effect is the matcher Mockito records for the
     * current thread, so matcher calls must follow the argument order of the stubbed call that
     * comes next.
     */
    inline fun anyBoolean(_blk: () -> Unit) {
        anyBooleanMethod.invoke(null)
    }

    inline fun anyByte(_blk: () -> Unit) {
        anyByteMethod.invoke(null)
    }

    inline fun anyChar(_blk: () -> Unit) {
        anyCharMethod.invoke(null)
    }

    inline fun anyShort(_blk: () -> Unit) {
        anyShortMethod.invoke(null)
    }

    inline fun anyInt(_blk: () -> Unit) {
        anyIntMethod.invoke(null)
    }

    inline fun anyLong(_blk: () -> Unit) {
        anyLongMethod.invoke(null)
    }

    inline fun anyFloat(_blk: () -> Unit) {
        anyFloatMethod.invoke(null)
    }

    inline fun anyDouble(_blk: () -> Unit) {
        anyDoubleMethod.invoke(null)
    }

    /**
     * Registers an untyped any matcher, used for every non-primitive argument position.
     */
    inline fun any(_blk: () -> Unit) {
        anyMethod.invoke(null)
    }

    /**
     * invoke boxes the value, and reflection unboxes it again to the primitive parameter of the eq
     * overload chosen above.
     */
    inline fun eqBoolean(valueBlk: () -> Boolean) {
        eqBooleanMethod.invoke(null, valueBlk())
    }

    inline fun eqByte(valueBlk: () -> Byte) {
        eqByteMethod.invoke(null, valueBlk())
    }

    inline fun eqChar(valueBlk: () -> Char) {
        eqCharMethod.invoke(null, valueBlk())
    }

    inline fun eqShort(valueBlk: () -> Short) {
        eqShortMethod.invoke(null, valueBlk())
    }

    inline fun eqInt(valueBlk: () -> Int) {
        eqIntMethod.invoke(null, valueBlk())
    }

    inline fun eqLong(valueBlk: () -> Long) {
        eqLongMethod.invoke(null, valueBlk())
    }

    inline fun eqFloat(valueBlk: () -> Float) {
        eqFloatMethod.invoke(null, valueBlk())
    }

    inline fun eqDouble(valueBlk: () -> Double) {
        eqDoubleMethod.invoke(null, valueBlk())
    }

    /**
     * Matches by equality, with valueBlk evaluated once at registration time.
     */
    inline fun eq(valueBlk: () -> Any?) {
        eqMethod.invoke(null, valueBlk())
    }

    /**
     * Drops any matchers or stubbing left unfinished on the current thread, so a failed stubbing
     * attempt does not leak into the next one.
     */
    inline fun resetMockingProgress(_blk: () -> Unit) {
        val mockingProgress = mockingProgressMethod.invoke(null)
        mockingProgressResetMethod.invoke(mockingProgress)
    }
}
