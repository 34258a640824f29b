/*
 * A metric with a name and one double value, submitted as a gauge.
 */
package com.zalvavel.services.common.actuator.monitoring.metric;

/**
 * A gauge: a named value.
 */
public interface IGaugeMetric
{
    String getName();

    double getValue();
}
