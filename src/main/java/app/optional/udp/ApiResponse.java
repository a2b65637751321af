/*
 * Response envelope: a code, a message and the strategy data.
 */
package app.optional.udp;

public record ApiResponse(int code, String message, StrategyResponse data) {}
