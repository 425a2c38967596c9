package com.google.firebase.analytics.connector;

/**
 * The analytics connector that AnalyticsConnectorImpl implements and hands out.
 */
public interface AnalyticsConnector {
}
