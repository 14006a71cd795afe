/*
 * Holds a task id and channel, both defaulting to zero.
 */
package net.obtatix.client.data

data class TaskData(val taskId: Int = 0, val channel: Int = 0)
