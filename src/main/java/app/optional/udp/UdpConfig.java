package app.optional.udp;

// Times in ms (startTime, endTime since the epoch); count datagrams go to each target a round
public record UdpConfig(int systemInfoPeriod, int fpsPeriod, long tickerPeriod, long startTime, long endTime,
                        int count, long interval) {}
