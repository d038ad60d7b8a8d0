/*
 * Wraps memoryFileAccountHash as a (String) -> String function object that can be passed around.
 */
package com.fentatro.app.data.auth

import com.fentatro.app.data.memory.memoryFileAccountHash

internal object AccountHashMapper : (String) -> String {

    override fun invoke(value: String): String = memoryFileAccountHash(value)
}
