/*
 * Pairs a server's display name with its protocol, both non-null strings.
 */
package com.example.ellaria

data class ServerInfo(val name: String, val protocol: String)
