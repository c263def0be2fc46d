/*
 * A single shared JsonMapper with Kotlin support, built once on first use of Json and reused by
 * every caller.
 */
package com.altatix.client

import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.kotlinModule

/** The one JSON mapper of the agent back end, with the Kotlin module. */
object Json {
    val mapper: JsonMapper = JsonMapper.builder().addModule(kotlinModule()).build()
}
