/*
 * Two-valued focus flag that FocusHolder writes into AudioService.
 */
package com.gartefen.Kiyosaki;

/**
 * Whether AudioService holds the audio focus.
 */
public enum FocusState {
    Unfocused, Focused
}
