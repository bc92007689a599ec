/*
 * Named points while serving one request, used as keys for the query context's time metrics.
 */
package eu.elsavel.web.server.http;

public enum HttpServingTimeMetric
{
	RequestStart,
	RequestParse,
	DispatchAndLogic,
	Render,
	Finish;
}
