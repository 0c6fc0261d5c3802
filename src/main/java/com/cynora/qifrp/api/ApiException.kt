/*
 * Error carrying either the server's error message or network failure text.
 */
package com.cynora.qifrp.api

class ApiException(message: String) : Exception(message)
