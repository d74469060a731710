// Stand-in for the phone's Wireless Messaging API (JSR-120), which MicroEmulator lacks: only the
// members the game calls. Compiled against, never packed into the game.
package javax.wireless.messaging;

public interface Message {
}
