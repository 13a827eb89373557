/*
 * Exception that carries only a message, with no cause or extra fields.
 */
package com.example.techtok

class AppError(message: String) : Exception(message)
