/*
 * Collects each class with its initializer in insertion order, then hands them all as varargs to
 * one new AppHolder when build is called.
 */
package app.di

import androidx.lifecycle.y_2
import kotlin.reflect.KClass

class ViewModelFactoryBuilder {
    private val initializers = ArrayList<AppContext>()

    fun addInitializer(clazz: KClass<*>, initializer: Function1<*, *>) {
        initializers.add(AppContext(clazz.java, initializer))
    }

    fun build(): y_2.b_2 {
        return AppHolder(*initializers.toTypedArray())
    }
}
