// Stand-in for JSR-205 javax.wireless.messaging.Message (not the real API): only what MmsSender and the mms stub use.
package javax.wireless.messaging;

public interface Message
{
	String getAddress();

	void setAddress(String address);
}
