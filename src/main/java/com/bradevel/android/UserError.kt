/*
 * Exception that carries only a message.
 */
package com.bradevel.android

class UserError(message: String) : Exception(message)
