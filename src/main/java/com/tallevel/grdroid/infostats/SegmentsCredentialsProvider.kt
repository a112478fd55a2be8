package com.tallevel.grdroid.infostats

import com.cxense.cxensesdk.CredentialsProvider

/** Fixed Cxense credentials for the segments request. */
class SegmentsCredentialsProvider(private val user: String, private val key: String) : CredentialsProvider {
    override fun getUsername(): String = user

    override fun getApiKey(): String = key
}
