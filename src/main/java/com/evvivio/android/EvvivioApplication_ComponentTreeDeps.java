/*
 * Declares an empty final class with no declared fields or methods.
 */
package com.evvivio.android;

public final class EvvivioApplication_ComponentTreeDeps {
}
