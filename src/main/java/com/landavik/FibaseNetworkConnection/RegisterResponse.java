/*
 * Empty class, so any registration reply parsed into it keeps no values.
 */
package com.landavik.FibaseNetworkConnection;

public class RegisterResponse {
}
