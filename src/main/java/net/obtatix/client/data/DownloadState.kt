/*
 * Lists the states a download can be in, each labelled by DownloadItem.
 */
package net.obtatix.client.data

enum class DownloadState { Queued, Running, Paused, Refreshing, Completed, Failed }
