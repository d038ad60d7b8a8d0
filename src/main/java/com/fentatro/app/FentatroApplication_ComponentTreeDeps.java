/*
 * Empty final class with no fields or methods, so it exposes nothing to call.
 */
package com.fentatro.app;

public final class FentatroApplication_ComponentTreeDeps {
}
