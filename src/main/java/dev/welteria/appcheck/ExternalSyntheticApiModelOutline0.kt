/*
 * Declares an empty class with no fields or methods, so instances carry no state or behavior.
 */
package dev.welteria.appcheck

class `AppcheckPlugin$$ExternalSyntheticApiModelOutline0` {
}
