/*
 * Stand-in for the Wireless Messaging API, interfaces only. It is the SMS billing path: the host
 * has no sms:// connection, so nothing sends and every purchase stays unpaid.
 */
package javax.wireless.messaging;

public interface Message
{
	void setAddress(String address);
}
