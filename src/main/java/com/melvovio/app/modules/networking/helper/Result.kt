package com.melvovio.app.modules.networking.helper

/**
 * A task's status code with its payload. The contact exchange upload also carries the scanned
 * badge's id, with the exchanged badge ids as its data.
 */
class Result(val code: String, private val data: Any?, private val badgeId: String = "") {

    fun getData(): Any? = data

    /**
     * Returns "", not null, for every result except the contact exchange upload.
     */
    fun getBadgeId(): String = badgeId
}
