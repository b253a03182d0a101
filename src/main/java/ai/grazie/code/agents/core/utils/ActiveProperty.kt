package ai.grazie.code.agents.core.utils

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property that can be written only while [isActive] holds; a write after that fails.
 */
class ActiveProperty<T>(initial: T, private val isActive: () -> Boolean) : ReadWriteProperty<Any?, T> {
    private var value: T = initial

    override fun getValue(thisRef: Any?, property: KProperty<*>): T = value

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        check(isActive()) { "Property ${property.name} can't be changed: its owner is no longer active" }
        this.value = value
    }
}
