/*
 * Names the abilities PlayerControl.supports can be asked about.
 */
package com.gartefen.Kiyosaki;

/**
 * What a prepared player can do.
 */
public enum PlayerCapability {
    SEEK_TO
}
