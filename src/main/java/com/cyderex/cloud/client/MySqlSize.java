/*
 * Size tiers, FREE through XXL, in declared order.
 */
package com.cyderex.cloud.client;

public enum MySqlSize {
    FREE, XS, S, M, L, XL, XXL
}
