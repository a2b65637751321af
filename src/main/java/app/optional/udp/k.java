package app.optional.udp;

public record k(int code, String message, StrategyResponse data) {}
