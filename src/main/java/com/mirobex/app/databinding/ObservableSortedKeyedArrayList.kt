package com.mirobex.app.databinding

/** A list kept sorted by each element's key, looked up by key. */
class ObservableSortedKeyedArrayList<K : Comparable<K>, E>(private val keyOf: (E) -> K) : AbstractList<E>() {
    private val list = ArrayList<E>()
    override val size get() = list.size
    override fun get(index: Int) = list[index]
    operator fun get(key: K): E? = list.firstOrNull { keyOf(it) == key }

    /** Adds the element in key order, replacing one with the same key. */
    fun add(element: E): E {
        remove(keyOf(element))
        list.add(list.count { keyOf(it) < keyOf(element) }, element)
        return element
    }

    fun remove(key: K) = list.removeAll { keyOf(it) == key }
}
