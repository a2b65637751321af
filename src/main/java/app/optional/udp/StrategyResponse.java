/*
 * Strategy data: the probe configuration and the targets it applies to.
 */
package app.optional.udp;

import java.util.List;

public record StrategyResponse(UdpConfig config, List<ProbeTarget> targets) {}
