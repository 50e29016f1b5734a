/*
 * Stand-in for the Wireless Messaging API, interfaces only (see Message). No class implements it,
 * so Connector.open("sms://...") fails and a purchase stays unpaid.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection
{
	Message newMessage(String type);

	void send(Message msg) throws IOException;
}
