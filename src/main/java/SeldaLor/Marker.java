/*
 * Empty interface that declares no methods, so implementing it adds no behaviour.
 */
package SeldaLor;

public abstract interface Marker {}
