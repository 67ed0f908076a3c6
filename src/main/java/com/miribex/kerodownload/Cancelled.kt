/*
 * Empty Exception subclass that adds no message, cause or members.
 */
package com.miribex.kerodownload

class Cancelled : Exception()
