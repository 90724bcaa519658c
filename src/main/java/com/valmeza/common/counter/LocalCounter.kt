/*
 * Keeps named Long counters in one map that the companion object shares across the process. Every
 * operation goes through compute or put, so even reading an unknown name stores a zero entry. set
 * and clear finish by calling get, so each returns the stored value, or zero after a removal.
 */
package com.valmeza.common.counter

class LocalCounter {
    companion object {
        private val counters = mutableMapOf<String, Long>()

        public fun inc(name: String): Long {
            // A missing name starts at 1, so two calls on a new name return 1 and then 2.
            return this.counters.compute(name) { _: String, value: Long? ->
                if (value != null) {
                    1L + value
                } else {
                    1L
                }
            }!!
        }

        /**
         * A missing name starts at inc itself, and inc may be zero or negative.
         */
        public fun inc(name: String, inc: Long): Long {
            return this.counters.compute(name) { _: String, value: Long? ->
                if (value != null) {
                    inc + value
                } else {
                    inc
                }
            }!!
        }

        public fun set(name: String, value: Long): Long {
            this.counters.put(name, value)
            return this.get(name)
        }

        public fun clear(name: String): Long {
            this.counters.remove(name)
            return this.get(name)
        }

        // Returns the current value, storing 0 for an unknown name
        public fun get(name: String): Long {
            return this.counters.compute(name) { _: String, value: Long? ->
                if (value != null) {
                    value
                } else {
                    0L
                }
            }!!
        }
    }
}
