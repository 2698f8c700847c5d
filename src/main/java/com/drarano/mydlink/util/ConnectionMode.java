/*
 * Three connection modes: the HTTP tunnel and two legacy variants.
 */
package com.drarano.mydlink.util;

public enum ConnectionMode {
    Legacy20472048,
    HttpTunnel,
    Legacy44380
}
