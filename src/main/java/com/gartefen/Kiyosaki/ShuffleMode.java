/*
 * Two constants, SEQUENTIAL then SHUFFLE; ordinal() and values() follow this order.
 */
package com.gartefen.Kiyosaki;

public enum ShuffleMode {
    SEQUENTIAL, SHUFFLE
}
