package com.belmebex.app

/** Calls a private member of the code under test by name and argument count. */
fun Any.invokePrivate(name: String, vararg args: Any?): Any? {
    val method = javaClass.declaredMethods.first { it.name == name && it.parameterCount == args.size }
    method.isAccessible = true
    return try {
        method.invoke(this, *args)
    } catch (e: java.lang.reflect.InvocationTargetException) {
        throw e.targetException
    }
}
