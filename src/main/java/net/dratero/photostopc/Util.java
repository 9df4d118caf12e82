/*
 * Declares no members; final, so it can't be subclassed.
 */
package net.dratero.photostopc;

public final class Util {
}
