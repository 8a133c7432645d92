/*
 * An empty final class whose only constructor is the implicit public no-argument one.
 */
package com.mivorio.dev473014.app741298;

public final class UnusedStub {
}
