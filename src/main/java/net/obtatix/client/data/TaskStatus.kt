/*
 * Integer status constants; FAILED is the only negative one.
 */
package net.obtatix.client.data

object TaskStatus { const val WAITING = 0; const val RUNNING = 10; const val DONE = 100; const val FAILED = -1 }
