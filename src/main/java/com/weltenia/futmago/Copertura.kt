/*
 * Defines a closed set of exactly two constants, LOGIN and WEB.
 */
package com.weltenia.futmago

enum class Copertura { LOGIN, WEB }
