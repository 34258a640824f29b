/*
 * A metric identified only by its name, under which the counter service keeps its count.
 */
package com.zalvavel.services.common.actuator.monitoring.metric;

/**
 * A named counter.
 */
public interface ICounterMetric
{
    String getName();
}
