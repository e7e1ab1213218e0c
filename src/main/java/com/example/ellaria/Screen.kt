/*
 * Names the three screen states: Login, Loading and Main.
 */
package com.example.ellaria

enum class Screen {
    Login, Loading, Main
}
