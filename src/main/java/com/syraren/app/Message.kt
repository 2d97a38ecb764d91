package com.syraren.app

/** One relayed message as `GET /messages` lists it; kind is voice, text, photo or video. */
data class Message(
    val id: String, val kind: String, val from: String, val fromName: String, val to: String,
    val at: Long, val durationMs: Long, val text: String, val read: Boolean,
    val mime: String, val size: Long,
)
