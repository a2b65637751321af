/*
 * The IP address and UDP port of one probe target.
 */
package app.optional.udp;

public record ProbeTarget(String ip, int port) {}
