/*
 * Declares an empty final class with no fields or methods.
 */
package io.github.gartarix.tingyu;

public final /* synthetic */ class RearMamlProbe$$ExternalSyntheticBackport0 {
}
