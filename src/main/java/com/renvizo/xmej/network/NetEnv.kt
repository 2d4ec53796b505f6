/*
 * Holds the two server addresses, H5URL and baseUrl, as compile-time constants.
 */
package com.renvizo.xmej.network

object NetEnv {
    const val H5URL = "http://app-host.example:8080"
    const val baseUrl = "https://app-host.example"
}
