/*
 * Template for metric services. Each public submit call first updates Spring Boot actuator's
 * GaugeService or CounterService under the metric's name, then calls the matching abstract hook
 * with the same metric. Both services are field-injected, so a subclass works only as a Spring
 * bean.
 */
package com.zalvavel.services.common.actuator.monitoring.impl;

import com.zalvavel.services.common.actuator.monitoring.metric.ICounterMetric;
import com.zalvavel.services.common.actuator.monitoring.metric.IGaugeMetric;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.metrics.CounterService;
import org.springframework.boot.actuate.metrics.GaugeService;

/**
 * Records submitted metrics in Spring Boot actuator's metrics, then hands them to the
 * implementation's hook.
 */
public abstract class AbstractMonitoringService
{
    @Autowired
    private GaugeService gaugeService;

    @Autowired
    private CounterService counterService;

    public void submitGaugeMetric(IGaugeMetric gaugeMetric)
    {
        // If the actuator call throws, the hook is not called, so a hook only sees metrics that
        // were already recorded.
        gaugeService.submit(gaugeMetric.getName(), gaugeMetric.getValue());
        submitGaugeMetricImpl(gaugeMetric);
    }

    public void submitCounterIncrementMetric(ICounterMetric counterMetric)
    {
        counterService.increment(counterMetric.getName());
        // In the tests, two increments and one decrement of "test.requests" read back as
        // counter.test.requests = 1 in /metrics.
        submitCounterIncrementMetricImpl(counterMetric);
    }

    public void submitCounterDecrementMetric(ICounterMetric counterMetric)
    {
        counterService.decrement(counterMetric.getName());
        submitCounterDecrementMetricImpl(counterMetric);
    }

    public void submitCounterResetMetric(ICounterMetric counterMetric)
    {
        counterService.reset(counterMetric.getName());
        // After a reset the tests read the counter back as 0.
        submitCounterResetMetricImpl(counterMetric);
    }

    protected abstract void submitGaugeMetricImpl(IGaugeMetric gaugeMetric);

    protected abstract void submitCounterIncrementMetricImpl(ICounterMetric counterMetric);

    protected abstract void submitCounterDecrementMetricImpl(ICounterMetric counterMetric);

    protected abstract void submitCounterResetMetricImpl(ICounterMetric counterMetric);
}
