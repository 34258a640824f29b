/*
 * Implements the four submission hooks that AbstractMonitoringService declares for gauge values
 * and for counter increment, decrement and reset. Each body here is empty, so a call returns
 * without acting on the metric.
 */
package com.zalvavel.services.common.actuator.monitoring.impl;

import com.zalvavel.services.common.actuator.monitoring.metric.ICounterMetric;
import com.zalvavel.services.common.actuator.monitoring.metric.IGaugeMetric;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrometheusMonitoringService extends AbstractMonitoringService
{
    private static final Logger logger = LoggerFactory.getLogger(PrometheusMonitoringService.class);

    @Override
    protected void submitGaugeMetricImpl(IGaugeMetric gaugeMetric)
    {
    }

    @Override
    protected void submitCounterIncrementMetricImpl(ICounterMetric counterMetric)
    {
    }

    @Override
    protected void submitCounterDecrementMetricImpl(ICounterMetric counterMetric)
    {
    }

    @Override
    protected void submitCounterResetMetricImpl(ICounterMetric counterMetric)
    {
    }
}
