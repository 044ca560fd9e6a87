/*
 * Stand-in for Anko's doAsync, which no registry here serves: just the call graphy makes,
 * running the task on a background thread.
 */
package org.jetbrains.anko

import kotlin.concurrent.thread

fun doAsync(task: () -> Unit) {
    thread { task() }
}
