// Stand-in for the IntelliJ Platform, which no registry serves: only what the Cyremex plug-in calls, doing the real work plainly.
package com.intellij.openapi.application

import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.SwingUtilities

class Application {
    private val pool = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }

    private val pending = AtomicInteger()

    fun executeOnPooledThread(action: Runnable) = pool.execute(counted(action))

    /** Runs the action later on the event dispatch thread. */
    fun invokeLater(action: Runnable) = SwingUtilities.invokeLater(counted(action))

    fun runWriteAction(action: Runnable) = action.run()

    /** The host's own: returns once the pooled work and the queued UI work have all finished. */
    fun waitForIdle() {
        do {
            while (pending.get() > 0) Thread.sleep(10)
            SwingUtilities.invokeAndWait {}
        } while (pending.get() > 0)
    }

    private fun counted(action: Runnable): Runnable {
        pending.incrementAndGet()
        return Runnable {
            try {
                action.run()
            } finally {
                pending.decrementAndGet()
            }
        }
    }
}

object ApplicationManager {
    private val application = Application()

    fun getApplication() = application
}
