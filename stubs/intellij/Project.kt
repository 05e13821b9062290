// Stand-in for the IntelliJ Platform, which no registry serves: only what the Cyremex plug-in calls, doing the real work plainly.
package com.intellij.openapi.project

import java.io.File

/** The open project: a folder, named as the folder. */
class Project(val basePath: String) {
    val name: String = File(basePath).name

    private val services = HashMap<Class<*>, Any>()

    @Synchronized
    fun <T : Any> getService(type: Class<T>, create: () -> T): T = type.cast(services.getOrPut(type, create))

    override fun toString() = "Project $name"
}
