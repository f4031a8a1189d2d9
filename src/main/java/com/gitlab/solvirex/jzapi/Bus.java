/*
 * Declares an empty public class that has no fields or methods.
 */
package com.gitlab.solvirex.jzapi;

public class Bus {

}
