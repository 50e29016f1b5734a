/*
 * Stand-in for the Wireless Messaging API, interfaces only (see Message).
 */
package javax.wireless.messaging;

public interface TextMessage extends Message
{
	void setPayloadText(String text);
}
