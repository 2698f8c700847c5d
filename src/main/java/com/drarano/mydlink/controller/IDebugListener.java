/*
 * Declares no methods; implementing it only marks a type as one.
 */
package com.drarano.mydlink.controller;

public interface IDebugListener {
}
