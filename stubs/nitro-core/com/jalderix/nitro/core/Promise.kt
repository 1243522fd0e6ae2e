// Stand-in for Nitro's core (not served here): the promise a hybrid object gives JavaScript. `Promise.async` runs
// its block on a background coroutine at once; `await` suspends until the value or the error is there.
package com.jalderix.nitro.core

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class Promise<T> {
  private val result = CompletableDeferred<T>()

  fun resolve(value: T) {
    result.complete(value)
  }

  fun reject(error: Throwable) {
    result.completeExceptionally(error)
  }

  suspend fun await(): T = result.await()

  companion object {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    fun <T> async(block: suspend () -> T): Promise<T> {
      val promise = Promise<T>()
      scope.launch {
        try {
          promise.resolve(block())
        } catch (e: Throwable) {
          promise.reject(e)
        }
      }
      return promise
    }
  }
}
