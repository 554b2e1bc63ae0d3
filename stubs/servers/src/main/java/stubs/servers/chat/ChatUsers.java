// Local stand-in: how the local chat server asks the local backend who a chat login belongs to.
package stubs.servers.chat;

import java.util.Map;

public interface ChatUsers {
	/** null when email+session is not a valid login; else the user's id */
	Long login(String email, String session);

	/** The user's current chat profile: "alias" (String, empty when anonymous), "avatar" (String), "broadcastLogin" (Boolean) */
	Map<String, Object> profile(long id);
}
