package eu.elsavel.web.features;

/**
 * The connection that upgradeWebsocket hands over; the upgrade itself is not done yet.
 */
public interface WebSocket
{
}
