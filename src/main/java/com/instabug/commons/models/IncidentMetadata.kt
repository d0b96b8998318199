/*
 * Tags an incident with an id; the factory draws random UUIDs.
 */
package com.instabug.commons.models

import java.util.UUID

internal class IncidentMetadata(val uuid: String) {
    object Factory {
        fun create(): IncidentMetadata = IncidentMetadata(UUID.randomUUID().toString())
    }
}
