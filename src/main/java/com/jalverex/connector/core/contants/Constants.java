/*
 * Non-instantiable holder of shared string constants; the private constructor prevents instances,
 * so the members are read statically.
 */
package com.jalverex.connector.core.contants;

public final class Constants {

	private Constants()	 {
	}

	public static final String SOLACE = "solace";
	public static final String SOLACE_CLOUD = "solaceCloud";
	public static final String SELF_MANAGED_INSIGHTS = "selfManagedInsights";

	public static final String WORKFLOW_ID_MDC_KEY = "workflow_id";
}
