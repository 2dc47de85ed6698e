/*
 * Declares an empty final class with no fields or methods.
 */
package info.syvolix.freedoom;

public final class DukeFiles$$ExternalSyntheticBackport0 {
}
