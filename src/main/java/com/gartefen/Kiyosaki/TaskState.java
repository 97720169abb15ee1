/*
 * Five task states, PENDING to CANCELLED, in declaration order.
 */
package com.gartefen.Kiyosaki;

public enum TaskState {
    PENDING, RUNNING, DONE, ERROR, CANCELLED
}
