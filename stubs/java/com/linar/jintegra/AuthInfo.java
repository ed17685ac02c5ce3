/* Stand-in for J-Integra's AuthInfo, the credentials for a remote host; here objects are only made on this machine. */
package com.linar.jintegra;

public class AuthInfo {
}
