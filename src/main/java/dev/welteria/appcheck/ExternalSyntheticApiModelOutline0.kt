package dev.welteria.appcheck

public final class `AppcheckPlugin$$ExternalSyntheticApiModelOutline0` {
}
