/*
 * Stand-in for the Tapjoy SDK, which no registry serves here: the purchase or reward request handed
 * to TJPlacementListener. The stand-in never makes one; TapjoyHandler only names the type.
 */
package com.tapjoy;

public interface TJActionRequest {
}
