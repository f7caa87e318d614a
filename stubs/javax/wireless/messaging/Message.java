// Stand-in for the WMA (JSR 120) Message interface, which no registry serves: the member the game
// calls.
package javax.wireless.messaging;

public interface Message
{
    void setAddress(String address);
}
