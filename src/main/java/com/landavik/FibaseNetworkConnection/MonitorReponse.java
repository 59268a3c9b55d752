/*
 * Empty class with no fields or methods, so it carries no response data.
 */
package com.landavik.FibaseNetworkConnection;

public class MonitorReponse {
}
