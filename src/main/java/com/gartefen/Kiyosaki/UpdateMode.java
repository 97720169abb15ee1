/*
 * Enumerates update modes; MANUAL is the only constant declared here.
 */
package com.gartefen.Kiyosaki;

public enum UpdateMode {
    MANUAL
}
