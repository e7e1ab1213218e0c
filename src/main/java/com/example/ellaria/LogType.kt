/*
 * Lists the six categories a log entry can be tagged with.
 */
package com.example.ellaria

enum class LogType {
    SUCCESS, INFO, WARNING, ERROR, SWITCH, TRAFFIC
}
