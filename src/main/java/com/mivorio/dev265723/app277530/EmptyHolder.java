/*
 * Declares a final class with no fields, methods or constructors of its own.
 */
package com.mivorio.dev265723.app277530;

public final class EmptyHolder {
}
