/*
 * An Exception subclass that carries only a message and no cause.
 */
package com.evvivio.android.data.remote

class FeedResolveException(message: String) : Exception(message)
