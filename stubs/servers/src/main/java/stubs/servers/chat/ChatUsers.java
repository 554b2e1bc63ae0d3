// Local stand-in: how the local chat server asks the local backend who a chat login belongs to.
package stubs.servers.chat;

import java.util.Map;

public interface ChatUsers {
	/** null when email+session is not a valid login; else keys "id" (Long), "alias" (String), "avatar" (String) */
	Map<String, Object> lookup(String email, String session);
}
