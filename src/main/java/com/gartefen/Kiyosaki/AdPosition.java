/*
 * Banner placement handed to ActivityHooks.onCreate; NONE is its only value.
 */
package com.gartefen.Kiyosaki;

/** Stand-in: where an ad service would place its banner; no ad service is built in. */
public enum AdPosition {
    NONE
}
