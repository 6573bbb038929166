/* Stand-in for the Expo host's exception that carries an error code to JavaScript. */
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable?) :
    Exception(message, cause)
