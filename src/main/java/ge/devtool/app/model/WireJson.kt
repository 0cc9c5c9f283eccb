package ge.devtool.app.model

import kotlinx.serialization.json.Json

/** The JSON reader for the output of outside tools; keys it doesn't know are ignored. */
val wireJson: Json = Json { ignoreUnknownKeys = true }
