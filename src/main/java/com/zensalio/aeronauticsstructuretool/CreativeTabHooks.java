/*
 * Holds no members, and its private constructor blocks instantiation.
 */
package com.zensalio.aeronauticsstructuretool;

public final class CreativeTabHooks {
    private CreativeTabHooks() {
    }
}
